/*
 * A descriptor that owns a list of child descriptors. findChild returns the first child, in list
 * order, that is an instance of the requested type, or null if there is none.
 */
package usb.descriptor;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;

public abstract class ContainerDescriptor extends UsbDescriptor implements Descriptor
{
	public final ArrayList<UsbDescriptor> children=new ArrayList<>();

	public ContainerDescriptor(ByteBuffer desc)
	{
		super(desc);
	}

	public static <T> T findChild(ContainerDescriptor tree, Class<T> type)
	{
		for(Object entry: Collections.unmodifiableList(tree.children))
		{
			UsbDescriptor child=(UsbDescriptor)entry;
			if(type.isInstance(child)) return type.cast(child);
		}
		return null;
	}
}
