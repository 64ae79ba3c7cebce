package app.log;

import com.lorsalor.iso.BlockReader;
import com.lorsalor.iso.Sized;

import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Shared helpers. NAME_COMPARATOR orders names that may be absent: null first, then by UTF-16
 * units.
 */
public final class BoxUtils {

    public static final Comparator<String> NAME_COMPARATOR = Comparator.nullsFirst(Comparator.<String>naturalOrder());

    public static final String[] EMPTY_STRING_ARRAY = new String[0];

    /** Orders display names (artists, albums, titles) the way the user's locale sorts them. */
    public static final java.text.Collator collator = java.text.Collator.getInstance();

    private BoxUtils() {
    }

    /**
     * Reads the next size bytes of the reader into a new buffer, positioned at 0.
     */
    public static ByteBuffer readBuffer(long size, BlockReader reader) throws IOException {
        final ByteBuffer buffer = ByteBuffer.allocate((int) size);
        reader.readFully(buffer);
        ((Buffer) buffer).flip();
        return buffer;
    }

    /**
     * Copies as many bytes as both buffers allow from src to dst.
     */
    public static int transfer(ByteBuffer src, ByteBuffer dst) {
        final int count = Math.min(src.remaining(), dst.remaining());
        final ByteBuffer slice = src.duplicate();
        ((Buffer) slice).limit(slice.position() + count);
        dst.put(slice);
        ((Buffer) src).position(src.position() + count);
        return count;
    }

    public static long unsignedInt(int value) {
        return value & 0xffffffffL;
    }

    /**
     * Reads a big-endian integer of size bytes (at most 8), as a data box of type 21 (signed) or
     * 22 (unsigned) holds it.
     */
    public static Long readList(BlockReader reader, int size, boolean signed) throws IOException {
        final byte[] bytes = reader.readBytes(size);
        long value = signed && bytes.length > 0 && bytes[0] < 0 ? -1L : 0L;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xff);
        }
        return value;
    }

    /**
     * @return The first entry whose {@link Sized#size()} (its id) equals id, or null.
     */
    public static Sized findById(int id, Sized[] entries) {
        for (Sized entry : entries) {
            if (entry.size() == id) {
                return entry;
            }
        }
        return null;
    }

    public static Object[] toArray(List<?> list, Class<?> type) {
        return list.toArray((Object[]) Array.newInstance(type, list.size()));
    }

    /**
     * Appends "=" and the value; arrays show their elements.
     */
    public static void append(Object value, StringBuilder sb) {
        sb.append('=');
        if (value instanceof Object[]) {
            sb.append(Arrays.deepToString((Object[]) value));
        } else if (value instanceof byte[]) {
            sb.append(Arrays.toString((byte[]) value));
        } else {
            sb.append(value);
        }
    }
}
