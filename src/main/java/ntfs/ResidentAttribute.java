/*
 * Attribute whose value lies inside its own buffer after the header. build lays out a new header,
 * create wraps it in the matching class, and getData, getDataSize and setDataSize work on the
 * value through the value offset at 20 and the length at 16.
 */
package ntfs;

import buffers.SectorDevice;
import fat.ClusterRun;
import fat.ExtentSource;
import java.nio.ByteBuffer;

public class ResidentAttribute extends Attribute implements IndexOwner, ExtentSource
{
    protected ResidentAttribute()
    {
        super(0, null);
    }

    ResidentAttribute(int type, ByteBuffer buffer)
    {
        super(type, buffer);
    }

    public static final ByteBuffer build(int type, String aName, short id, int size)
    {
    	final byte nameLength;
    	final int nameOffset;
    	final short valueOffset;
    	
    	if(aName == null)
		{
			nameLength = 0;
			nameOffset = 0;
			// Without a name, the value starts right after the 24-byte header.
			valueOffset = 24;
		}
		else
		{
	    	nameLength = (byte)aName.length();
	    	nameOffset = (6 * 4);
	    	// value follows the name, aligned to 8 bytes
	    	valueOffset = (short)((nameOffset + aName.length() * 2 + 7) & ~7);
		}

    	// The buffer size is rounded up to 8; for example, no name and size 10 give (24 + 10 + 7)
    	// & ~7 = 40.
    	final ByteBuffer buffer = SectorDevice.allocateBuffer((valueOffset + size + 7) & ~7, false);

    	buffer.putInt(type);
    	buffer.putInt(buffer.capacity());

    	buffer.put((byte)0);
    	buffer.put(nameLength);
    	buffer.putShort((short)nameOffset);
    	buffer.putShort((short)0);

    	buffer.putShort(id);
		buffer.putInt(size);
    	buffer.putShort(valueOffset);
    	// Byte 22 is set to 1 only for FILE_NAME attributes.
    	buffer.put(type == Attribute.FILE_NAME ? (byte)1 : 0);
    	buffer.put((byte)0);
    	
    	if(aName != null)
    	{
        	buffer.put(aName.getBytes(Volume.NAME_CHARSET));
    	}
    	
    	// The buffer is returned with its position after the header or name, not flipped.
    	return buffer;
    }

    public static ResidentAttribute create(int type, String aName, short id, int size)
    {
    	final ByteBuffer buffer = build(type, aName, id, size);
    	
    	ResidentAttribute attr;
    	
    	if(type == Attribute.INDEX_ROOT)
    	{
    		// INDEX_ROOT gets its IndexRoot subclass, as in Attribute.read.
    		attr = new IndexRoot(type, buffer);
    	}
    	else
    	{
    		attr = new ResidentAttribute(type, buffer);
    	}
    	
    	attr.markDirty((byte) 2);
    	
    	return attr;
    }

    @Override
    public final ClusterRun[] getExtents()
    {
        // Resident data takes up no clusters, so there are no runs.
        return ClusterRun.EMPTY;
    }

    @Override
    public final long getTotalLength()
    {
        return getDataSize();
    }

    @Override
    public final void attach(TimestampView attrView)
    {
        attrView.buffer = buffer;
        attrView.offset = getHeaderSize();
    }

	@Override
	public final short getHeaderSize()
	{
        // The value offset serves as the header size, so Attribute.ensureCapacity sizes the buffer
        // as value offset plus data size.
        return buffer.getShort(20);
	}

    @Override
    public ByteBuffer getBuffer()
    {
        return buffer;
    }

    @Override
    public final void setDataSize(int length)
    {
        buffer.putInt(16, length);
    }

    public final ByteBuffer getData()
    {
        final short valueOffset = getHeaderSize();
        final int valueLength = getDataSize();
        final int position = buffer.position();
        // The position is moved to the value for slicing and then restored, so the caller's
        // position is unchanged.
        buffer.position(valueOffset);
        final ByteBuffer data = fat.FsUtils.sliceBuffer(valueLength, buffer);
        buffer.position(position);
        return data;
    }

    public final int getDataSize()
    {
        return buffer.getInt(16);
    }

    @Override
    public final String toString()
    {
        String result;
        final short valueOffset = getHeaderSize();
        final int valueLength = getDataSize();

        if(type == Attribute.FILE_NAME)
        {
            FileNameKey key = new FileNameKey(this);
            result = key.getName();
        }
        else if(type == Attribute.VOLUME_NAME)
        {
            // The value length is in bytes and the name length in characters, so it is halved.
            result = Volume.readName((byte)(valueLength / 2), valueOffset, buffer);
        }
        else
        {
            result = "Type: " + Integer.toHexString(type)
        		+ " " + Integer.toHexString(valueOffset)
        		+ " " + Integer.toHexString(valueLength);
        }

        return result;
    }
}
