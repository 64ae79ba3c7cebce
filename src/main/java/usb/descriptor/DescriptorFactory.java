/*
 * Maps a descriptor type byte to a descriptor class. Endpoint, interface and configuration types
 * get their own classes. Types 11, 36 and 48 become ClassSpecificDescriptor with codes 2, 0 and 1.
 */
package usb.descriptor;

import java.nio.ByteBuffer;

public final class DescriptorFactory implements DescriptorParser
{
	@Override
	public UsbDescriptor createDescriptor(byte type, ByteBuffer bb)
	{
		switch(type)
		{
			case 5: // endpoint
				return new EndpointDescriptor(bb);
			case 4: // interface
				return new InterfaceDescriptor(bb);
			case 2: // configuration
				return new ConfigurationDescriptor(bb);
			case 11: // interface association
				return new ClassSpecificDescriptor(2, bb);
			case 36: // class-specific interface
				return new ClassSpecificDescriptor(0, bb);
			case 48: // SuperSpeed endpoint companion
				return new ClassSpecificDescriptor(1, bb);
			// Any other type, including 1, still parses into a plain UsbDescriptor that keeps its
			// bytes.
			default:
				return new UsbDescriptor(bb);
		}
	}
}
