/*
 * Builds a descriptor object from its type byte and a buffer positioned at the descriptor's first
 * byte.
 */
package usb.descriptor;

import java.nio.ByteBuffer;

public interface DescriptorParser
{
	UsbDescriptor createDescriptor(byte descType, ByteBuffer descriptor);
}
