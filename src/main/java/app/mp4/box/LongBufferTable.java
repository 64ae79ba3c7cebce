/*
 * Exposes the whole backing ByteBuffer as indexed longs in the buffer's byte order.
 */
package app.mp4.box;

import java.nio.ByteBuffer;
import java.nio.LongBuffer;

/** Simple facade for a {@link LongBuffer} **/
public final class LongBufferTable implements LongTable {
    public final LongBuffer buffer;

    public LongBufferTable(ByteBuffer buffer) {
        // clear resets position and limit first, so the view starts at index 0 and covers the full
        // capacity whatever state the buffer was in.
        this.buffer = buffer.clear().asLongBuffer();
    }

    @Override
    public long getValue(int i) {
        return buffer.get(i);
    }

    @Override
    public long[] toLongArray() {
        long[] result = new long[buffer.capacity()];
        // A duplicate is read so the shared view's position stays at 0.
        buffer.duplicate().get(result);
        return result;
    }
}
