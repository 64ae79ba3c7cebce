package ntfs;

import app.ixridor.BufferUtils;
import java.nio.ByteBuffer;

public final class ExtendedHeader
{
    public final byte type;
    public final byte flags;
    public final int id;
    public final byte[] data;

    /**
     * Reads type, flags, a 2-byte length and a 4-byte id, then ends at start + length. The
     * length therefore includes these 8 bytes, whatever the payload copy consumed.
     */
    public ExtendedHeader(ByteBuffer buffer)
    {
    	final int position = buffer.position();
        type = buffer.get();
        flags = buffer.get();
        short length = buffer.getShort();
        id = buffer.getInt();
        data = BufferUtils.copyBytes(buffer.position(), buffer);
        buffer.position(position + length);
    }

    public ExtendedHeader(byte[] bytes)
    {
        type = 0;
        flags = 0;
        id = 0x1f01ff;
        // The array is kept as given, not copied.
        data = bytes;
    }

    @Override
    public final String toString()
    {
        return type + ": " + Integer.toHexString(id) + " " + BufferUtils.toHexString(ByteBuffer.wrap(data));
    }
}
