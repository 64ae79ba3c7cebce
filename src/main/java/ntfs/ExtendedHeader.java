package ntfs;

import app.ixridor.BufferUtils;
import java.nio.ByteBuffer;

public final class ExtendedHeader
{
    public final byte major;
    public final byte minor;
    public final int tag;
    public final byte[] payload;

    /**
     * Reads major, minor, a 2-byte length and a 4-byte tag, then ends at start + length. The
     * length therefore includes these 8 bytes, whatever the payload copy consumed.
     */
    public ExtendedHeader(ByteBuffer buffer)
    {
    	final int position = buffer.position();
        major = buffer.get();
        minor = buffer.get();
        short length = buffer.getShort();
        tag = buffer.getInt();
        payload = BufferUtils.copyBytes(buffer.position(), buffer);
        buffer.position(position + length);
    }

    public ExtendedHeader(byte[] bytes)
    {
        major = 0;
        minor = 0;
        tag = 0x1f01ff;
        // The array is kept as given, not copied.
        payload = bytes;
    }

    @Override
    public final String toString()
    {
        return major + ": " + Integer.toHexString(tag) + " " + BufferUtils.toHexString(ByteBuffer.wrap(payload));
    }
}
