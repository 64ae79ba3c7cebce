/*
 * Stands for length consecutive bits that all equal value, starting at bit wordIndex << 6, so a
 * long stretch costs one object. RunList grows length in place when appending the same value and
 * shortens it through seek.
 */
package fat;

import java.nio.ByteBuffer;

/**
 * UniformRun represents a set of bits that have all the same value.
 */
public final class UniformRun extends BitmapCursor {
    public int length;
    public final boolean value;

    public UniformRun(int startBit, int len, boolean result) {
        super(startBit);
        this.length = len;
        this.value = result;
    }

    @Override
    public void seek(int newLen) {
        // Zero or negative lengths are rejected, and both RunList callers pass a positive length.
        if (newLen <= 0) {
            throw new IllegalArgumentException("Len must be > 0: " + newLen);
        }
        length = newLen;
    }

    @Override
    public int getSize() {
        return value ? length : 0;
    }

    @Override
    public final int getRelativeIndex() {
        return length;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("[");
        // Prints start and end in hex, with start as unsigned 32-bit, so a true run of 70 bits
        // from bit 0 prints [0-46=t].
        return builder.append(Long.toString((wordIndex << 6) & 0xffffffffL, 16))
                .append('-')
                .append(Integer.toString(getAbsoluteIndex(), 16))
                .append('=')
                .append(value ? 't' : 'f')
                .append(']')
                .toString();
    }

    @Override
    public int findNext(int fromIndex) {
        //Next set bit: fromIndex when all bits are set
        return value ? fromIndex : -1;
    }

    @Override
    public int getBits(int fromIndex) {
        //Ignore the index and fill in what we know based on value
        return value ? -1 : fromIndex;
    }

    @Override
    public Boolean getValue() {
        return value;
    }

    @Override
    public boolean isSet(int bitIndex) {
        //Ignore the index
        return value;
    }

    @Override
    public boolean isEmpty() {
        // True when length is a multiple of 64, so the run ends on a word boundary and
        // RunList.appendRun may start a new run right after it.
        return (length & 0x3f) == 0;
    }

    @Override
    public int readInto(int bitIndex, ByteBuffer buffer) {
        int trail;
        int end;
        final int fill;
        if (value) {
            // True runs write whole 0xFF bytes, then one byte with the low trail bits set, so 21
            // bits give two 0xFF bytes and 0x1F and return 21.
            trail = length & 7;
            fill = 0xFF;
            end = length - trail;
        } else {
            fill = trail = 0;
            end = length;
        }
        int bitIdx = bitIndex - (wordIndex << 6);
        int result = 0;
        //Push it to the buffer
        for (int i = bitIdx; i < end && buffer.hasRemaining(); i+=8) {
            buffer.put((byte) fill);
            result += 8;
        }
        if (trail != 0) {
            if (buffer.hasRemaining()) {
                long mask = (1L << trail) - 1;
                buffer.put((byte) mask);
                result += trail;
            }
        }
        return result;
    }
}
