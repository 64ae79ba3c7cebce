/*
 * Base segment that keeps a ByteBuffer for subclasses to read header fields from; toString gives
 * only the class name.
 */
package app.media.seek;

import java.nio.ByteBuffer;

public abstract class BufferHeader implements Segment {
    public final ByteBuffer buffer;

    public BufferHeader(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
