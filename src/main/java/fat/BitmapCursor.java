/*
 * Abstract cursor over a bitmap stored in 64-bit words. The word is fixed at construction, and
 * subclasses track the bit within that word, seek and read runs of bits.
 */
package fat;

import java.nio.ByteBuffer;

public abstract class BitmapCursor implements Cloneable {

    public BitmapCursor(int startIndex) {
        // Shifting by 6 divides by 64. For example, a start of 130 lands in word 2, and
        // getAbsoluteIndex later adds the relative bit to 128.
        wordIndex = startIndex >>> 6;
    }

    public final BitmapCursor copy() {
        try {
            // Because Cloneable is implemented, clone returns a shallow copy that shares wordIndex
            // and does not throw.
            return (BitmapCursor) clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }


    //file system bit index
    public final int getAbsoluteIndex() {
        return (wordIndex << 6) + getRelativeIndex();
    }

    public abstract boolean isEmpty();

    public final int wordIndex;

    public abstract int getSize();

    public abstract boolean isSet(int index);

    public abstract int findNext(int from);

    public abstract void seek(int index);

    //get current bit position in a buffer
    public abstract int getRelativeIndex();

    public abstract Boolean getValue();

    public abstract int getBits(int command);

    public abstract int readInto(int length, ByteBuffer buffer);

    @Override
    public boolean equals(Object other) {
        if (other instanceof BitmapCursor) {
            BitmapCursor cursor = (BitmapCursor) other;
            return cursor.wordIndex == wordIndex
                    && cursor.getRelativeIndex() == getRelativeIndex()
                    && cursor.getValue() == getValue();
        }
        return false;
    }
}
