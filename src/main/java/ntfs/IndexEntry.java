/*
 * Index entry whose key is an ObjectId read at offset 16; the upcase table is not used.
 */
package ntfs;

import collation.UpcaseTable;
import java.nio.ByteBuffer;

public final class IndexEntry extends NtfsRecord
{
	public static final AttributeFactory FACTORY = new AttributeFactory((1<<0));
	
	protected IndexEntry()
	{
		super(null);
	}

	IndexEntry(ByteBuffer b)
	{
		super(b);
	}

    @Override
    public final Comparable readKey(UpcaseTable upcase)
    {
        return new ObjectId(16, buffer);
    }

    @Override
    public final String toString()
    {
        StringBuilder builder = new StringBuilder();

        // Flag 1 puts the last VCN first. Flag 2 marks the end entry, which has no key. Otherwise
        // the low 32 bits of the value at offset 32 come before the key.
        if(hasFlag(1))
        {
            builder.append(Long.toHexString(getLastVcn()));
            builder.append("<-");
        }

        if(hasFlag(2))
        {
            builder.append("*END*");
        }
        else
        {
            builder.append(Integer.toHexString((int)buffer.getLong(32)));
            builder.append(':');
            builder.append(new ObjectId(16, buffer));
        }

        return builder.toString();
    }

}
