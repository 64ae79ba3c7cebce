package app.pipe;

import java.nio.channels.ReadableByteChannel;
import java.util.concurrent.Executor;

/** A ReaderPipe that starts itself on executor. */
public final class ExecutorPipe extends ReaderPipe {
    public ExecutorPipe(BufferPool pool, ReadableByteChannel source, Executor executor) {
        super(pool, source);
        executor.execute(this);
    }
}
