/*
 * Holds one attribute list entry in its own buffer, built either from an attribute and the record
 * that holds it or by slicing stored list data. Entries order by type, then name, then the value
 * at offset 8.
 */
package ntfs;

import app.log.BoxUtils;
import buffers.SectorDevice;
import java.nio.ByteBuffer;

public final class AttributeListEntry implements Comparable
{
    public final ByteBuffer buffer;

    public AttributeListEntry(Attribute attr, FileRecord record)
    {
        final String name = attr.getName();
        final int nameLength = name == null ? 0 : name.length();
        // entry size rounded up to a multiple of 8
        final int capacity = (6 * 4 + 2 + nameLength * 2 + 7) & ~7;
        // Layout: type at 0, size at 4, name length at 6, name offset 26 at 7, segment number at
        // 8, record number at 16, id at 24, name characters from 26. Example: the name $I30 gives
        // (26 + 8 + 7) & ~7 = 40.
        buffer = SectorDevice.allocateBuffer(capacity, false);

        buffer.putInt(attr.type);
        buffer.putShort((short)buffer.capacity());
        buffer.put((byte)nameLength);
        buffer.put((byte)(6 * 4 + 2));
        // Resident attributes store 0 here.
        buffer.putLong(attr instanceof MftRecord ? ((MftRecord)attr).segmentNumber : 0);
        buffer.putLong(record.recordNumber);
        buffer.putShort(attr.getId());

        for(int index = 0; index < nameLength; ++index)
        {
        	buffer.putChar(name.charAt(index));
        }
    }

    public AttributeListEntry(final ByteBuffer mainBuffer)
    {
        int size = mainBuffer.getShort(mainBuffer.position() + 4);
        // The slice length is the entry size stored at offset 4.
        buffer = fat.FsUtils.sliceBuffer(size, mainBuffer);
    }

    public final String getFileName()
    {
        return Volume.readName(buffer.get(6), buffer.get(7), buffer);
    }

    @Override
    public final int compareTo(Object obj)
    {
        final AttributeListEntry other = (AttributeListEntry)obj;

        int result = Integer.compare(buffer.getInt(0), other.buffer.getInt(0));
        if(result == 0)
        {
            result = BoxUtils.NAME_COMPARATOR.compare(getFileName(), other.getFileName());
            if(result == 0)
            {
                long first = buffer.getLong(8);
                long second = other.buffer.getLong(8);

                if(first > second)
                {
                    result = 1;
                }
                else
                {
                    result = first == second ? 0 : -1;
                }
            }
        }

        return result;
    }

    @Override
    public final String toString()
    {
        return "0x" + Integer.toHexString(buffer.getInt(0)) + " " + getFileName() + " 0x" + Long.toHexString(buffer.getLong(8));
    }
}
