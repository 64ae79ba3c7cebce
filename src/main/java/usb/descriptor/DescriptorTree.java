/*
 * Holds descriptor parsing state: a default factory, a map keyed by type, a flat list of
 * descriptors and a settable parser. The shown code fills none of them.
 */
package usb.descriptor;

import java.util.ArrayList;
import java.util.HashMap;

public final class DescriptorTree
{
	public static final String interfaceSimpleName=InterfaceDescriptor.class.getSimpleName();
	public final DescriptorFactory factory=new DescriptorFactory();
	public final HashMap descriptorsByType=new HashMap();

	public final ArrayList descriptors=new ArrayList();
	public DescriptorParser parser;
}
