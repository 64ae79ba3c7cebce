package superspeed;

import java.nio.ByteBuffer;

import usb.descriptor.Descriptor;
import usb.descriptor.EndpointDescriptor;
import usb.descriptor.UsbDescriptor;

/**
 * The UAS pipe usage descriptor (type 0x24) that follows an endpoint. Byte 2 is the pipe id: 1
 * command, 2 status, 3 data in, 4 data out.
 */
public final class SuperSpeedCompanion extends UsbDescriptor
{
	public SuperSpeedCompanion(ByteBuffer desc)
	{
		super(desc);
	}

	/**
	 * Accepts only an EndpointDescriptor.
	 */
	@Override
	public boolean accepts(Descriptor child)
	{
		return child instanceof EndpointDescriptor;
	}
}
