package app.pipe;

import java.io.Closeable;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Buffers filled by a producer running on another thread, taken in order by one consumer. Each
 * taken buffer is in write mode (position = bytes filled); END follows the last one.
 */
public abstract class BufferPipe implements Runnable, Closeable {
    /** Marks the end of the data: it holds no bytes. */
    public static final ByteBuffer END = ByteBuffer.allocate(0);

    public final BufferPool pool;
    protected final LinkedBlockingQueue<ByteBuffer> filled = new LinkedBlockingQueue<>();
    protected volatile boolean closed;
    private volatile IOException error;
    private Thread worker;

    protected BufferPipe(BufferPool pool) {
        this.pool = pool;
    }

    /** Fills buffers from pool and puts them until the data ends. */
    protected abstract void produce() throws IOException, InterruptedException;

    @Override
    public final void run() {
        synchronized (this) {
            worker = Thread.currentThread();
        }
        try {
            if (!closed) {
                produce();
            }
        } catch (IOException e) {
            error = e;
        } catch (InterruptedException e) {
            error = new InterruptedIOException();
        } finally {
            synchronized (this) {
                worker = null;
                Thread.interrupted();
            }
            filled.add(END);
        }
    }

    protected final void put(ByteBuffer buffer) {
        filled.add(buffer);
    }

    /** The next filled buffer, or END; throws the producer's error once the data before it is taken. */
    public final ByteBuffer take() throws IOException {
        final ByteBuffer buffer;
        try {
            buffer = filled.take();
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        }
        if (buffer == END) {
            filled.add(END);
            if (error != null) {
                throw error;
            }
        }
        return buffer;
    }

    /** Stops the producer; buffers not yet taken are dropped. */
    @Override
    public synchronized void close() {
        closed = true;
        if (worker != null) {
            worker.interrupt();
        }
    }
}
