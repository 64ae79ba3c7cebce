package superspeed;

import java.nio.ByteBuffer;

import usb.descriptor.DescriptorParser;
import usb.descriptor.UsbDescriptor;

/**
 * Parser for the interfaces of class 0x08, subclass 0x06 (UAS). It reads only the pipe usage
 * descriptor and returns null for every other type, leaving the buffer where it was.
 */
public final class CompanionParser implements DescriptorParser
{
	@Override
	public UsbDescriptor createDescriptor(byte type, ByteBuffer bb)
	{
		if(type==0x24) return new SuperSpeedCompanion(bb);
		return null;
	}
}
