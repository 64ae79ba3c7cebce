/*
 * Sends a region of a FileChannel to a writable channel, with an ExecutorPipe reading pooled
 * buffers on the shared executor. writeChunk takes a buffer, writes what the channel accepts and
 * keeps any remainder in buffer for the next call; position advances only once a buffer is
 * drained. run repeats writeChunk into out until no buffer is held and position equals length,
 * then logs the speed through owner, so out and owner must be set before run. The pipe and source
 * are closed when END arrives, the region completes, or a write fails.
 */
package filecopy;

import events.EventBus;
import app.http.BaseResponse;
import app.http.FileResponse;
import app.log.LogUtil;
import app.pipe.BufferPipe;
import app.pipe.BufferPool;
import app.pipe.ChannelRegion;
import app.pipe.ExecutorPipe;
import app.profile.ProfileUtils;
import java.io.IOException;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Queue;
import java.util.logging.Level;

public final class TransferPump implements Runnable {
    public final FileChannel source;
    public final long length;
    public final ExecutorPipe pipe;
    public ByteBuffer buffer;
    public long position;
    public BaseResponse owner;

    public WritableByteChannel out;

    public TransferPump(final FileChannel src, final long off, final long len) throws IOException {
        source = src;
        length = len;
        position = off;
        ReadableByteChannel rdr = src;
        // A read of the whole file uses the channel directly; any other offset or length is
        // wrapped in a ChannelRegion limited to that range.
        if (off != 0 || len != src.size()) {
            rdr = new ChannelRegion(src, off, len);
        }
        pipe = new ExecutorPipe(new BufferPool(1, false), rdr, EventBus.getExecutor());
    }

    /**
     * Closes the pipe then the source, ignoring close errors; it can be reached from writeChunk
     * and from run's error path.
     */
    public void close() {
        pipe.close();
        try {
            source.close();
        } catch (final IOException ignored) {
        }
    }

    public void writeChunk(final WritableByteChannel wch) throws IOException {
        // A new buffer is taken only after the previous one is fully written, so a partial write
        // resumes from the same buffer next call.
        if (buffer == null) {
            buffer = pipe.take();
            // END closes the pump and returns without writing, leaving buffer null.
            if (buffer == BufferPipe.END) {
                close();
                return;
            }
            buffer.flip();
        }

        wch.write(buffer);

        if (!buffer.hasRemaining()) {
            // After flip and a full drain, position equals the buffer's limit. Example: starting
            // at 0 with length 8,192, two 4,096-byte buffers move position to 4,096 then 8,192,
            // which closes the pump.
            position += buffer.position();
            if (buffer != BufferPipe.END) {
                // return the drained buffer to the pool while it has room
                BufferPool pool = pipe.pool;
                Queue free = pool.free;
                if (free.size() < pool.capacity) {
                    buffer.clear();
                    free.add(buffer);
                }
            }
            buffer = null;
            if (length == position) {
                close();
            }
        }
    }

    @Override
    public void run() {
        try {
            for (; ; ) {
                // Checked before each write, so the loop ends only after the last buffer has fully
                // drained.
                final boolean done = buffer == null && length == position;
                if (done) {
                    ((FileResponse) owner).logSpeed();
                    break;
                }
                try {
                    writeChunk(out);
                } catch (final IOException ex) {
                    // Any write failure closes the pump and ends the loop; SocketException is not
                    // logged, other errors are logged at INFO with a message chosen by whether out
                    // is set.
                    close();
                    FileResponse response = (FileResponse) owner;
                    if (!(ex instanceof SocketException)) {
                        byte[] message = out != null
                                ? LogUtil.encodedPart1
                                : LogUtil.encodedPart11;
                        LogUtil.appendRecord(Level.INFO, ProfileUtils.xorDecode(message), null, ex);
                    }
                    break;
                }
            }
        } finally {
            // out is closed on every exit from the loop, ignoring IOException.
            try {
                out.close();
            } catch (final IOException ignored) {
            }
        }
    }
}
