package app.media.ebml;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * An element whose value bytes were read.
 */
public final class EbmlBinaryTag extends EbmlTag {
    /**
     * Segment Duration, the one float element that is read.
     */
    public static final int ID_DURATION = 0x4489;

    public final byte[] bytes;

    public EbmlBinaryTag(int id, byte[] bytes) {
        super(id);
        this.bytes = bytes;
    }

    /**
     * @return The bytes as a big-endian unsigned integer.
     */
    public Long asInteger() {
        long value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xff);
        }
        return value;
    }

    @Override
    public Number numberValue() {
        if (id == ID_DURATION) {
            final ByteBuffer buffer = ByteBuffer.wrap(bytes);
            return bytes.length == 4 ? (Number) buffer.getFloat() : (Number) buffer.getDouble();
        }
        return asInteger();
    }

    @Override
    public String stringValue() {
        int length = bytes.length;
        while (length > 0 && bytes[length - 1] == 0) {
            length--;
        }
        return new String(bytes, 0, length, StandardCharsets.UTF_8);
    }
}
