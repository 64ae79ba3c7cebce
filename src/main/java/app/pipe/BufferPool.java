package app.pipe;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * At most capacity buffers of SIZE bytes. Consumers hand a drained buffer back by adding it to
 * free while free holds fewer than capacity.
 */
public final class BufferPool {
    public static final int SIZE = 65536;

    public final int capacity;
    public final boolean direct;
    public final LinkedBlockingQueue<ByteBuffer> free = new LinkedBlockingQueue<>();
    private int allocated;

    public BufferPool(int capacity, boolean direct) {
        this.capacity = capacity;
        this.direct = direct;
    }

    /** A free buffer; a new one while fewer than capacity exist, else waits for one to come back. */
    public ByteBuffer get() throws InterruptedException {
        ByteBuffer buffer = free.poll();
        if (buffer != null) {
            return buffer;
        }
        synchronized (this) {
            if (allocated < capacity) {
                allocated++;
                return direct ? ByteBuffer.allocateDirect(SIZE) : ByteBuffer.allocate(SIZE);
            }
        }
        return free.take();
    }
}
