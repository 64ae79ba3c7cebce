/*
 * Presents count copies of one value as an IntArray without storing them. toArray materialises the
 * copies, and get2 checks the index against count, so with a count of 0 every get2 throws.
 */
package app.mp4.box;

import java.util.Arrays;

public final class ConstantIntArray implements IntArray {
    public final int count;
    public final int value;

    public ConstantIntArray(int count, int value) {
        this.count = count;
        this.value = value;
    }

    @Override
    public final int[] toArray() {
        int[] values = new int[this.count];
        Arrays.fill(values, this.value);
        return values;
    }

    @Override
    public final int get2(int index) {
        if (index < 0 || index >= this.count) {
            throw new ArrayIndexOutOfBoundsException();
        }
        return this.value;
    }

    @Override
    public final int size() {
        return this.count;
    }
}
