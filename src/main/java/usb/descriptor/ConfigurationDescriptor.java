/*
 * A container descriptor for a configuration, which accepts only a device descriptor as its
 * parent.
 */
package usb.descriptor;

import java.nio.ByteBuffer;

public final class ConfigurationDescriptor extends ContainerDescriptor
{
	public ConfigurationDescriptor(ByteBuffer desc)
	{
		super(desc);
	}

	@Override
	public boolean accepts(Descriptor child)
	{
		return child instanceof DeviceDescriptor;
	}

	protected ConfigurationDescriptor()
	{
		super(null);
	}
}
