package fat;

import java.nio.ByteBuffer;

/**
 * A bit map read from disk (bit i is bit i % 8 of byte i / 8); empty until loaded.
 */
public final class Bitmap {
    public byte[] bits;

    public boolean isEmpty() {
        return bits == null;
    }

    public void load(ByteBuffer buffer) {
        byte[] loaded = new byte[buffer.remaining()];
        buffer.get(loaded);
        bits = loaded;
    }

    public boolean getBit(int index) {
        return (bits[index >> 3] & (1 << (index & 7))) != 0;
    }
}
