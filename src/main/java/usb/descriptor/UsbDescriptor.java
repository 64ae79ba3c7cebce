/*
 * Base descriptor. The constructor slices one descriptor out of a shared stream buffer and moves
 * that buffer past it, so successive constructions walk a packed descriptor list.
 */
package usb.descriptor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class UsbDescriptor
{
	public final ByteBuffer buffer;

	public UsbDescriptor(ByteBuffer bb)
	{
		final int descLength=bb.get(bb.position())&0xff;
		// The first byte is the descriptor's length, and lengths below 3 are rejected.
		if(descLength<3) throw new IllegalStateException("Descriptor too short: "+descLength);
		final int end = bb.limit(), mark = bb.position();
		// The slice is clamped to the buffer's limit. At position 10 with length 9 and limit 15,
		// it takes 5 bytes and the position ends at 15.
		final int tmp=Math.min(descLength+mark, end);
		bb.limit(tmp);
		{
			this.buffer=bb.slice();
			// Multi-byte fields read by subclasses, such as getShort, are little-endian.
			buffer.order(ByteOrder.LITTLE_ENDIAN);
		}
		bb.position(tmp);
		// Restores the caller's limit so the next descriptor can be read.
		bb.limit(end);
	}

	public boolean accepts(Descriptor child)
	{
		// By default a descriptor may attach under any parent.
		return true;
	}

	@Override
	public String toString()
	{
		StringBuilder ret=new StringBuilder();
		ret.append("UsbDesc Type: ").append(buffer.get(1));
		return ret.toString();
	}
}
