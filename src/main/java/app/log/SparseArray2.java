/*
 * Maps short keys to values by binary search over the first size entries of keys, which stay
 * sorted ascending, with each object at the same index in values. Removal leaves DELETED in place
 * so later keys need not shift, and put reuses such a slot when the new key lands on it.
 */
package app.log;

import java.util.Arrays;

/**
 * Map from short keys to objects, kept as sorted parallel arrays. A removed slot is marked
 * DELETED and squeezed out by gc() while garbage is set; callers that index keys and values
 * directly run gc() first.
 */
public class SparseArray2<E> {

    public static final Object DELETED = new Object();

    public boolean garbage;
    public short[] keys;
    public Object[] values;
    public int size;

    public SparseArray2() {
        this(10);
    }

    public SparseArray2(int capacity) {
        keys = new short[capacity];
        values = new Object[capacity];
    }

    /**
     * Moves the live entries to the front in their old order, so keys stay sorted, and nulls the
     * freed tail so those objects are no longer referenced.
     */
    public void gc() {
        int kept = 0;
        for (int i = 0; i < size; i++) {
            Object value = values[i];
            if (value != DELETED) {
                keys[kept] = keys[i];
                values[kept] = value;
                kept++;
            }
        }
        Arrays.fill(values, kept, size, null);
        size = kept;
        garbage = false;
    }

    public int indexOfKey(short key) {
        if (garbage) {
            gc();
        }
        return Arrays.binarySearch(keys, 0, size, key);
    }

    @SuppressWarnings("unchecked")
    public E get(short key) {
        int index = Arrays.binarySearch(keys, 0, size, key);
        return index < 0 || values[index] == DELETED ? null : (E) values[index];
    }

    public void put(short key, E value) {
        int index = Arrays.binarySearch(keys, 0, size, key);
        if (index >= 0) {
            values[index] = value;
            return;
        }
        // Decodes binarySearch's -(insertion point) - 1; e.g. keys {3, 7} and key 5 give -2, so
        // index is 1 and 7 moves to slot 2.
        index = -index - 1;
        if (index < size && values[index] == DELETED) {
            keys[index] = key;
            values[index] = value;
            return;
        }
        if (garbage) {
            gc();
            // Compaction moves slots, so the insertion point must be searched again.
            index = -Arrays.binarySearch(keys, 0, size, key) - 1;
        }
        if (size == keys.length) {
            int capacity = Math.max(4, size * 2);
            keys = Arrays.copyOf(keys, capacity);
            values = Arrays.copyOf(values, capacity);
        }
        System.arraycopy(keys, index, keys, index + 1, size - index);
        System.arraycopy(values, index, values, index + 1, size - index);
        keys[index] = key;
        values[index] = value;
        size++;
    }
}
