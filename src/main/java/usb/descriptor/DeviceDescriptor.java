/*
 * Wraps raw device descriptor bytes as a container. toString prints the class at byte 4 in hex, so
 * class 9 prints as "0x9".
 */
package usb.descriptor;

import java.nio.ByteBuffer;

public final class DeviceDescriptor extends ContainerDescriptor
{
	public DeviceDescriptor(byte[] desc)
	{
		super(ByteBuffer.wrap(desc));
	}
	@Override
	public String toString()
	{
		final ByteBuffer buffer=this.buffer;
		int deviceClass=buffer.get(4)&0xff;
		return "Device (Class: 0x"+Integer.toHexString(deviceClass)+")";
	}
}
