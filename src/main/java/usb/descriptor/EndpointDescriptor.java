/*
 * An endpoint descriptor that attaches under an interface and prints its number, direction,
 * transfer type and maximum packet size.
 */
package usb.descriptor;

import java.nio.ByteBuffer;

public final class EndpointDescriptor extends ContainerDescriptor
{
	public EndpointDescriptor(ByteBuffer desc)
	{
		super(desc);
	}

	@Override
	public boolean accepts(Descriptor child)
	{
		return child instanceof InterfaceDescriptor;
	}

	public int getAddress()
	{
		return buffer.get(2)&0xff;
	}

	protected EndpointDescriptor()
	{
		super(null);
	}

	public static final String[] TRANSFER_TYPES={"Control","Isoc","Bulk","Int"};

	@Override
	public String toString()
	{
		StringBuilder ret=new StringBuilder();
		// The low four bits of the address are the endpoint number, and bit 7 set marks an IN
		// endpoint.
		ret.append("Endpoint #").append(getAddress()&0xf).append(" Dir: ");
		if((getAddress()&0x80)==128) ret.append('I'); // IN endpoint
		else ret.append('O');
		ret.append(" Type: ");
		final ByteBuffer buffer=this.buffer;
		// Masking to two bits keeps the index within the four TRANSFER_TYPES entries.
		final int transferType=buffer.get(3)&3;
		ret.append(TRANSFER_TYPES[transferType]);
		ret.append(" Max: ");
		// For isochronous endpoints, the bits from 11 up, plus one, give the transactions per
		// frame. 0x1400 prints as 3x1024=3072.
		if(transferType==1)
		{
			ret.append(((buffer.getShort(4)&0xffff)>>11)+1).append('x');
			ret.append(buffer.getShort(4)&0xffff&0x7FF).append('=');
			ret.append(
					(((buffer.getShort(4)&0xffff)>>11)+1)*(buffer.getShort(4)&0xffff&0x7FF));
		}
		else
		{
			ret.append(buffer.getShort(4)&0xffff);
		}
		return ret.toString();
	}
}
