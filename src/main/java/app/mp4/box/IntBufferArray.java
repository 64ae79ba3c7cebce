/*
 * Views a ByteBuffer of 32-bit values as both an IntArray and a LongTable. getValue and
 * toLongArray widen each value as unsigned, while get2 and toArray keep it signed, so 0xFFFFFFFF
 * reads as 4294967295 from getValue and −1 from get2.
 */
package app.mp4.box;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public final class IntBufferArray implements IntArray, LongTable {
    public final IntBuffer buffer;

    public IntBufferArray(ByteBuffer byteBuffer) {
        ((Buffer) byteBuffer).clear();
        this.buffer = byteBuffer.asIntBuffer();
    }

    @Override
    public final long getValue(int index) {
        return this.buffer.get(index) & 4294967295L;
    }

    @Override
    public final long[] toLongArray() {
        int size = size();
        long[] values = new long[size];
        for (int i = 0; i < size; i++) {
            values[i] = getValue(i);
        }
        return values;
    }

    @Override
    public final int[] toArray() {
        IntBuffer intBuffer = this.buffer;
        int[] values = new int[intBuffer.capacity()];
        intBuffer.duplicate().get(values);
        return values;
    }

    @Override
    public final int get2(int index) {
        return this.buffer.get(index);
    }

    @Override
    public final int size() {
        return this.buffer.capacity();
    }
}
