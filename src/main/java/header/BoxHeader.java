package header;

import com.lorsalor.iso.BlockReader;
import com.lorsalor.iso.BufferedBox;
import com.lorsalor.iso.FileChannelReader;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.BufferUnderflowException;

/**
 * The app's own code under a minified name, merged from several classes; the third constructor
 * argument picks the role. Role 8: the header of an ISO base media box: its size (an Integer, a
 * Long when the box has a 64-bit size, or a BigInteger when a box running to the end of the file
 * is too large for an int) and its four-character type.
 */
public class BoxHeader {
    public final int kind;
    public final Number size;
    public final int type;

    public BoxHeader(Number size, int type, int kind) {
        this.kind = kind;
        this.size = size;
        this.type = type;
    }

    /** Role 7: a list item with its index (MediaChangeHandler's replace target). */
    public int index;
    public Object item;

    public BoxHeader(int index, Object item, int kind) {
        this(null, 0, kind);
        this.index = index;
        this.item = item;
    }

    /**
     * Reads the header at the reader's position; a 'uuid' box comes back as a {@link BufferedBox}
     * holding its 16-byte user type. Fewer than 8 bytes left end in BufferUnderflowException.
     */
    public static BoxHeader parse(BlockReader reader) throws IOException {
        final long start = reader.position();
        try {
            reader.ensureAvailable(8);
        } catch (IOException e) {
            throw new BufferUnderflowException();
        }
        final int size32 = reader.buffer.getInt();
        final int type = reader.buffer.getInt();
        Number size = size32;
        if (size32 == 1) {
            reader.ensureAvailable(8);
            size = reader.buffer.getLong();
        } else if (size32 == 0) {
            // The box runs to the end of the file
            final long rest = ((FileChannelReader) reader).channel.size() - start;
            size = rest <= Integer.MAX_VALUE ? (Number) Integer.valueOf((int) rest) : BigInteger.valueOf(rest);
        }
        if (type == 0x75756964) { // uuid
            return new BufferedBox(size, type, reader.readBytes(16));
        }
        return new BoxHeader(size, type, 8);
    }

    /**
     * @return The four characters of a type code, e.g. 0x6d6f6f76 gives "moov".
     */
    public static String typeName(int type) {
        final char[] chars = new char[4];
        for (int i = 0; i < 4; i++) {
            chars[i] = (char) ((type >>> (24 - 8 * i)) & 0xff);
        }
        return new String(chars);
    }

    /**
     * @return The whole box size, header included.
     */
    public long getSize() {
        return size.longValue();
    }

    /**
     * @param full true for a full box, whose version and flags follow the header.
     */
    public int getHeaderSize(boolean full) {
        return (size instanceof Long ? 16 : 8) + (full ? 4 : 0);
    }

    /**
     * @param full true for a full box: the 4 bytes of version and flags are not payload.
     */
    public long payloadSize(boolean full) {
        return getSize() - getHeaderSize(full);
    }

    @Override
    public String toString() {
        return typeName(type) + "{size=" + size + '}';
    }
}
