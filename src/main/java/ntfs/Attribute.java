/*
 * Parses and models one attribute record of a file record. read looks at the type word at the
 * buffer's current position, checks the type and size, slices out the record and picks a subclass
 * by the non-resident byte and the type. Subclasses supply the header size and the data-size
 * field. ensureCapacity grows the backing buffer when the data outgrows it. Dirty bits gather in
 * flags; nothing in this class clears them.
 */
package ntfs;

import buffers.SectorDevice;
import fat.CorruptionException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import sorting.TypeOrderComparator;

public abstract class Attribute implements Dirtyable
{
    // holds the end-of-attributes marker
    public static final ByteBuffer ZERO_BUFFER = SectorDevice.allocateBuffer(8, false);    

    static
    {
        // Only the first four bytes are written, so the marker is the 32-bit value -1.
        ZERO_BUFFER.putInt(-1);
    }

    /**
     * read returns this one shared instance for every end marker rather than creating a new
     * object.
     */
    public static final NtfsBitmapAttribute EMPTY = new NtfsBitmapAttribute();

    public static final TypeOrderComparator TYPE_COMPARATOR = new TypeOrderComparator(7);

    public static int STANDARD_INFORMATION = 16;
    public static int ATTRIBUTE_LIST = 32;
    public static int FILE_NAME = 48;
    public static int OBJECT_ID = 64;
    public static int SECURITY_DESCRIPTOR = 80;
    public static int VOLUME_NAME = 96;
    public static int DATA = 128;
    public static int INDEX_ROOT = 144;
    public static int INDEX_ALLOCATION = 160;
    public static int BITMAP = 176;

    public static int[] TYPES;
    
    static
    {
    	// Sixteen codes from 16 to 256 in steps of 16, stored in ascending order as
    	// Arrays.binarySearch in read needs. For example, index 7 holds 128, the DATA code.
    	TYPES = new int[(1<<4)];
    	for(int index = 0; index < TYPES.length; ++index)
    	{
    		TYPES[index] = (index + 1) * (1<<4);
    	}
    }

    public final int type;
    public ByteBuffer buffer;

    public String name;

    public byte flags;

    public Attribute(int type, ByteBuffer buffer)
    {
        this.buffer = buffer;
        this.type = type;
    }

    @Override
    public final void markDirty(byte flags)
    {
        // Bits are only ORed in here, so earlier dirty marks survive later calls.
        this.flags |= (flags & 255);
    }

    public byte getFlags()
    {
        return flags;
    }
    
    public abstract short getHeaderSize();

    public ByteBuffer getBuffer()
    {
        return buffer;
    }

    public final short getId()
    {
        return buffer.getShort(14);
    }

    public final String getName()
    {
        // The name is cached after the first call. A missing name is stored as the interned empty
        // literal, so the reference test below returns null for it, and for a name read as empty,
        // without reading again.
        if(name == null)
        {
            name = Volume.readName(buffer.get(9), buffer.getShort(10), buffer);

            if(name == null)
            {
                name = "";
            }
            else
            {
                name = name.intern();
            }
        }

        return name == "" ? null : name;
    }

    public abstract void setDataSize(int length);

    public final synchronized ByteBuffer ensureCapacity(int dataSize)
    {
        int bufferSize = getHeaderSize() + dataSize;

        // The buffer only ever grows; a smaller request keeps it and just updates the data size.
        // Example: header 24 plus data 13 gives 37, which rounds up to 40.
        if(bufferSize > buffer.capacity())
        {
            // round up to a multiple of 8
            bufferSize = (bufferSize + 7) & ~7;
            ByteBuffer newBuffer = SectorDevice.allocateBuffer(bufferSize, false);
            // clear resets position and limit, so the whole old buffer, not just its remaining
            // part, is copied to the front of the new one.
            buffer.clear();
            newBuffer.put(buffer);
            // Offset 4 holds the record length, the same field read checks, so it must follow the
            // new capacity.
            newBuffer.putInt(4, newBuffer.capacity());
            buffer = newBuffer;
            markDirty((byte) 2);
        }

        setDataSize(dataSize);
        
        return buffer;
    }

    @Override
    public String toString()
    {
        // flags is a signed byte, so the star shows only when some bit is set and the top bit is
        // clear.
        return "0x" + Integer.toString(type, (1<<4)) + (flags > 0 ? "*" : "");
    }

    public static Attribute read(final ByteBuffer mainBuffer)
            throws CorruptionException
    {
        Attribute attribute;
        final int mainPosition = mainBuffer.position();
        final int type = mainBuffer.getInt(mainPosition);

        // -1 marks the end of the attributes
        if(type == -1)
        {
            attribute = Attribute.EMPTY;
        }
        else if(Arrays.binarySearch(TYPES, type) < 0)
        {
            throw new CorruptionException("Undefined type: 0x" + Integer.toHexString(type));
        }
        else
        {
            int size = mainBuffer.getInt(mainPosition + 4);
            // The size must cover at least a 24-byte header and must not run past mainBuffer's
            // limit.
            if(size < 24 || size > mainBuffer.limit() - mainPosition)
            {
                throw new CorruptionException("Invalid attribute size: " + size);
            }
            ByteBuffer buffer = fat.FsUtils.sliceBuffer(size, mainBuffer);
            // Byte 8 is the non-resident flag. Non-resident attributes become MftRecord whatever
            // their type, so INDEX_ROOT gets IndexRoot only when resident.
            final boolean formNonResident = buffer.get(8) != 0;

            if(formNonResident)
            {
                attribute = new MftRecord(type, buffer);
            }
            else if (type == Attribute.INDEX_ROOT)
            {
            	attribute = new IndexRoot(type, buffer);
			}
            else
            {
                attribute = new ResidentAttribute(type, buffer);
            }
        }

        return attribute;
    }
}
