package app.ixridor;

import java.nio.ByteBuffer;

/** Byte helpers for headers read from buffers. */
public final class BufferUtils {

    private BufferUtils() {
    }

    /** The bytes from offset up to the limit; the position moves to the limit. */
    public static byte[] copyBytes(int offset, ByteBuffer buffer) {
        byte[] bytes = new byte[Math.max(0, buffer.limit() - offset)];
        buffer.position(offset);
        buffer.get(bytes);
        return bytes;
    }

    /** The remaining bytes as hex digits, two per byte. */
    public static String toHexString(ByteBuffer buffer) {
        StringBuilder builder = new StringBuilder(buffer.remaining() * 2);
        for (int i = buffer.position(); i < buffer.limit(); i++) {
            builder.append(Character.forDigit((buffer.get(i) >> 4) & 15, 16)).append(Character.forDigit(buffer.get(i) & 15, 16));
        }
        return builder.toString();
    }
}
