/*
 * A parsed descriptor of one of three kinds, chosen by the factory's type code. The code decides
 * which parent the descriptor may attach to and how it is printed.
 */
package usb.descriptor;

import java.nio.ByteBuffer;

public final class ClassSpecificDescriptor extends UsbDescriptor
{
	/** 0 class-specific interface, 1 SuperSpeed endpoint companion, 2 interface association */
	public final int type;

	public ClassSpecificDescriptor(int type, ByteBuffer desc)
	{
		super(desc);
		this.type=type;
	}

	@Override
	public boolean accepts(Descriptor child)
	{
		// Code 0 attaches only under an interface and code 2 only under a configuration. Code 1
		// and unknown codes attach anywhere.
		switch(type)
		{
			case 0:
				return child instanceof InterfaceDescriptor;
			case 1:
			default:
				return true;
			case 2:
				return child instanceof ConfigurationDescriptor;
		}
	}
	@Override
	public String toString()
	{
		final int type=this.type;
		final ByteBuffer buffer=this.buffer;
		switch(type)
		{
			case 0: { //Interface-specific
				StringBuilder ret=new StringBuilder();
				String simpleName=getClass().getSimpleName();
				if(simpleName.endsWith("Desc"))
				{
					simpleName=simpleName.substring(0,simpleName.length()-4);
				}
				ret.append(simpleName).append(" ");
				// The subtype at byte 2 is printed signed.
				int subType=buffer.get(2);
				ret.append(subType);
				return ret.toString();
			}
			case 2:
			default: { //Association Descriptor
				// Prints the class at byte 4, then bytes 2 and 3, all as unsigned values.
				return "InterfaceAssociation"+
						" class: "+(buffer.get(4)&0xff)+
						" "+(buffer.get(2)&0xff)+","+(buffer.get(3)&0xff);
			}
			case 1:
				// MaxBurst at byte 2 is printed as a signed byte.
				return "SS Companion MaxBurst="+buffer.get(2);
		}
	}
}
