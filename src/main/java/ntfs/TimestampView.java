package ntfs;

import java.nio.ByteBuffer;

public abstract class TimestampView implements Dirtyable
{
    public int offset;
    public Comparable buffer;

    public TimestampView(IndexOwner owner)
    {
    	// The owner's attach sets buffer and offset. ResidentAttribute points them at its value
    	// start.
    	owner.attach(this);
    }
    
    public TimestampView(int offset, String byteBuffer)
	{
        this.offset = offset;
        this.buffer = byteBuffer;
	}
    
    public IndexOwner getRecord()
    {
    	throw new UnsupportedOperationException();
    }

    // stored values count 100 ns ticks since 1601; 11644473600000 ms lie between 1601 and 1970
	public final long readTimestamp(int offset)
    {
        // Integer division drops sub-millisecond ticks. For example, 116444736000000000 reads as
        // 0.
        long timestamp = ((ByteBuffer)buffer).getLong(this.offset + offset);
        return timestamp / 10000 - 11644473600000L;
    }

    public final void writeTimestamp(int offset, long value)
    {
        // markDirty goes through getRecord(), which throws here unless a subclass overrides it.
        markDirty((byte) 1);
        ((ByteBuffer)buffer).putLong(this.offset + offset, (value + 11644473600000L) * 10000);
    }

	@Override
	public final void markDirty(byte flags)
	{
		getRecord().markDirty(flags);
	}
}
