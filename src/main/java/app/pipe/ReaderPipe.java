/*
 * Acts as the producer of a BufferPipe: it takes pool buffers one at a time, fills each from
 * source until it is full or the data ends, and puts only the buffers that hold bytes.
 */
package app.pipe;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

/** Reads a channel into pooled buffers, each filled up to its limit except the last. */
public class ReaderPipe extends BufferPipe {
    public final ReadableByteChannel source;

    public ReaderPipe(BufferPool pool, ReadableByteChannel source) {
        super(pool);
        this.source = source;
    }

    @Override
    protected void produce() throws IOException, InterruptedException {
        boolean eof = false;
        // closed is checked only between buffers, and pool.get blocks once capacity buffers are
        // out.
        while (!eof && !closed) {
            final ByteBuffer buffer = pool.get();
            while (buffer.hasRemaining()) {
                if (source.read(buffer) < 0) {
                    eof = true;
                    break;
                }
            }
            if (buffer.position() > 0) {
                put(buffer);
            }
        }
    }
}
