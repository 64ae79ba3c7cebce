/*
 * Stores 4-bit values two per byte and reads them by index, with bounds checked against the stated
 * size rather than the array length.
 */
package app.mp4.box;

import app.profile.ProfileUtils;

/** Array of 4-bit values, two per byte, high nibble first. */
public final class NibbleArray implements IntArray {
    public final byte[] packed;
    public final int size;

    public NibbleArray(byte[] packed, int size) {
        this.packed = packed;
        this.size = size;
    }

    @Override
    public int[] toArray() {
        return ProfileUtils.toPrimitiveIntArray(this);
    }

    @Override
    public int get2(int i) {
        if (i < 0 || i >= size) {
            throw new ArrayIndexOutOfBoundsException();
        }
        int position = i / 2;
        // The byte is sign-extended here, and the final mask removes those bits. For 0xA3, index 0
        // shifts to get 0xA and index 1 gets 3.
        int result = packed[position];
        if (0 == (i & 1)) {
            result = result >> 4;
        }
        return 0xf & result;
    }

    @Override
    public int size() {
        return size;
    }
}
