/*
 * An interface descriptor that attaches under a configuration. It prints its number (byte 2) and
 * class (byte 5) as unsigned values, and its subclass (byte 6) and alternate setting (byte 3) as
 * signed bytes.
 */
package usb.descriptor;

import java.nio.ByteBuffer;

public final class InterfaceDescriptor extends ContainerDescriptor
{
	public InterfaceDescriptor(ByteBuffer desc)
	{
		super(desc);
	}

	@Override
	public boolean accepts(Descriptor child)
	{
		return child instanceof ConfigurationDescriptor;
	}

	protected InterfaceDescriptor()
	{
		super(null);
	}
	@Override
	public String toString()
	{
		final ByteBuffer buffer=this.buffer;
		return "Interface ("+"#"+(buffer.get(2)&0xff)+" Class: "+(buffer.get(5)&0xff)+" Sub: "+buffer.get(6)+" Alt: "+buffer.get(3)+")";
	}
}
