/*
 * Presents unsigned ints from either a byte array (format 0) or a ShortBuffer view (format 1),
 * switching on format in each method.
 */
package app.mp4.box;

import app.profile.ProfileUtils;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

/** Unsigned int view over either a byte array or a short buffer. **/
public final class SampleArray implements IntArray {
    public final int format;
    public final Object samples; // byte[] or ShortBuffer

    public SampleArray(byte[] samples) {
        this.format = 0;
        this.samples = samples;
    }

    public SampleArray(ByteBuffer buffer) {
        this.format = 1;
        // The view covers the bytes from the buffer's position to its limit, so size is half the
        // remaining bytes.
        this.samples = buffer.asShortBuffer();
    }

    @Override
    public int size() {
        switch (format) {
            case 0: return ((byte[])samples).length;
            default: return ((ShortBuffer)samples).capacity();
        }
    }

    @Override
    public int get2(int i) {
        switch (format) {
            // Masking makes the values unsigned: byte 0xFF reads 255 and short 0xFFFF reads 65535.
            case 0: return ((byte[])samples)[i] & 0xff;
            default: return ((ShortBuffer)samples).get(i) & 0xffff;
        }
    }

    @Override
    public int[] toArray() {
        switch (format) {
            case 0: return ProfileUtils.toPrimitiveIntArray(this);
            default: return ProfileUtils.toPrimitiveIntArray(this);
        }
    }
}
