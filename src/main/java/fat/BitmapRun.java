/*
 * Holds up to 64 literal bits of the run-length bit set in one long, with length counting the
 * valid low bits, and the run starts at bit wordIndex << 6. RunList edits bits and length directly
 * when it fills or splices a word.
 */
package fat;

import java.nio.ByteBuffer;

/**
 * A sequence of bits stored in a long.
 */
public final class BitmapRun extends BitmapCursor {
    public long bits;
    public byte length;

    public BitmapRun(int startBit, byte length, boolean result) {
        super(startBit);
        // Java shifts a long by the count mod 64, so 1L << 64 would give a zero mask; length 64
        // takes -1L, all ones, instead.
        this.bits = result ? (length == 64 ? -1L : (1L << length) - 1) : 0;
        this.length = length;
    }

    public BitmapRun(int startBit, byte length, long bits) {
        super(startBit);
        this.bits = bits;
        this.length = length;
    }

    @Override
    public void seek(int newLen) {
        // Clears every bit at or above newLen, so seek(3) on 0b10110 leaves 0b110.
        byte newLenB = (byte) newLen;
        //Turn off trail.
        bits &= newLenB == 64 ? -1L : (1L << newLenB) - 1;
        length = newLenB;
    }

    @Override
    public final int getSize() {
        return Long.bitCount(bits);
    }

    @Override
    public final int getRelativeIndex() {
        return length;
    }

    @Override
    public String toString() {
        StringBuilder bitsStr = new StringBuilder(length);
        for (int i = 0; i < length; ++i) {
            long sBit = (1L << i) & bits;
            if (sBit == 0) {
                bitsStr.append('0');
            } else {
                bitsStr.append('1');
            }
        }
        return bitsStr.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) return false;
        Boolean uniform = getValue();
        // A full all-zero or all-one word is decided by super.equals alone, without comparing
        // bits.
        if (uniform != null) {
            return true;
        }
        return obj instanceof  BitmapRun && (this.bits == ((BitmapRun) obj).bits);
    }

    @Override
    public int findNext(int fromIndex) {
        // Offset of fromIndex inside this word; a hit is turned back into an absolute index.
        int bitIdx = fromIndex - (wordIndex << 6);
        for (int i = bitIdx; i < length; ++i) {
            long sBit = (1L << i) & bits;
            if (sBit != 0) return (wordIndex << 6) + i;
        }
        return -1;
    }

    @Override
    public int getBits(int fromIndex) {
        int bitIdx = fromIndex - (wordIndex << 6);
        for (int i = bitIdx; i < length; ++i) {
            long sBit = (1L << i) & bits;
            //This returns 0 bits
            if (sBit == 0) return (wordIndex << 6) + i;
        }
        return -1;
    }

    @Override
    public Boolean getValue() {
        if (length == 64) {
            if (bits == 0) return false;
            if (bits == -1) return true;
        }
        return null;
    }

    @Override
    public boolean isSet(int bitIndex) {
        int lBitIdx = bitIndex - (wordIndex << 6);
        return (bits & (1L << lBitIdx)) != 0;
    }

    @Override
    public boolean isEmpty() {
        // True once all 64 bits are filled, which RunList.appendRun treats as no room left.
        return length == 64;
    }

    @Override
    public int readInto(int bitIndex, ByteBuffer buffer) {
        int bitIdx = bitIndex - (wordIndex << 6);
        long lBits = bits >>> bitIdx;
        bits = lBits;
        // Writes bytes lowest first, so length 20 from offset 4 writes two bytes and returns 16.
        for (int i = bitIdx; i < length && buffer.hasRemaining(); i+=8) {
            byte b = (byte) lBits;
            buffer.put(b);
            lBits >>>= 8;
        }
        return length - bitIdx;
    }
}
