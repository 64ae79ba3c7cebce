/*
 * Copies or moves one source node to a target node, streaming bytes through a reader pipe that
 * fills pooled buffers on the shared executor while execute2 writes them out. prepare must run
 * first: it checks the source exists, resolves a directory target to a child with the source's
 * name, and returns false when that target exists and is not in the batch's overwrites. execute2
 * deletes any old target, tries a direct move for MOVE, otherwise copies, checks the lengths
 * match, sets the time and for MOVE deletes the source. transferred feeds the ProgressSource
 * methods.
 */
package filecopy;

import events.EventBus;
import app.log.LogUtil;
import app.pipe.BufferPipe;
import app.pipe.BufferPool;
import app.pipe.ReaderPipe;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Queue;
import java.util.logging.Level;
import storage.file.ChannelSource;
import storage.file.FileNode;
import storage.file.WritableChannelSource;

public final class TransferJob extends PathOperation implements ProgressSource {
    public long transferred;

    protected TransferJob() {
        super(null, null, null);
    }

    public TransferJob(FileNode file, FileNode target, JobType type) {
        super(file, target, type);
    }

    @Override
    public final void execute2(FileOperationBatch mutex) throws IOException {
        ReadableByteChannel in = null;
        WritableByteChannel out = null;
        BufferPipe queue = null;
        IOException err = null;
        try {
            LogUtil.log(Level.FINE, "Group:", Integer.toString(mutex.groupId), "TransferJob.execute() start", file.getName(), target.getName());

            // An existing target is removed unconditionally; prepare is what decides whether it
            // may be replaced.
            if (target.exists()) {
                target.delete();
            }

            // For MOVE, a true result from moveTo ends the job without copying any bytes.
            if (type == JobType.MOVE && file.moveTo(target)) {
                LogUtil.log(Level.FINE, "Group:", Integer.toString(mutex.groupId), "TransferJob.execute() done", file.getName(), target.getName(), null);
                return;
            }

            // transferred restarts at 0, so getPercent shows 0 until the first buffer is written.
            transferred = 0;
            // Writable-channel targets get the source time first and are told how many bytes to
            // expect; other targets open a FileChannel written from position 0.
            if (target instanceof WritableChannelSource) {
                target.setLastModified(file.getLastModified());
                out = ((WritableChannelSource) target).openWritableChannel(file.getLength() - transferred);
            } else {
                FileChannel fileChannel = target.openWriteChannel();
                out = fileChannel;
                fileChannel.position(file.getLength() - transferred);
                fileChannel.position(0);
            }

            // An empty source skips reading, leaving an empty target that passes the length check
            // below.
            if (file.getLength() > transferred) {
                if (file instanceof ChannelSource) {
                    in = ((ChannelSource) file).openChannel();
                } else {
                    in = file.openReadChannel();
                }

                // The source length is read once; the loop ends when transferred reaches it.
                long start = file.getLength();

                //create pipe services
                boolean aes = file.canRead() && target.canRead();
                // Pool of three buffers; the pipe runs on the EventBus executor and hands filled
                // buffers back through take.
                queue = new ReaderPipe(new BufferPool(3, aes), in);
                EventBus.getExecutor().execute(queue);
                for (; ; ) {
                    // Cancellation is checked before each buffer, so a cancelled copy stops after
                    // the current write and its short target is deleted below.
                    if (mutex.cancelled) {
                        break;
                    }

                    if (transferred >= start) {
                        break;
                    }

                    ByteBuffer chunk = queue.take();

                    // The buffer arrives in fill mode, so position is the byte count read; a zero
                    // count is logged and ends the loop, and the length check below decides the
                    // result.
                    int rem = chunk.position();
                    if (rem == 0) {
                        LogUtil.log(Level.WARNING, "Exited transfer due to 0 runRead - pos:", Long.toString(transferred), file.getPath(), in.toString());
                        break;
                    }

                    // Example: a 10,000-byte source read as 4,096, 4,096 and 1,808 bytes gives
                    // transferred 4,096, 8,192, then 10,000, which meets start and ends the loop.
                    transferred += rem;
                    chunk.flip();
                    out.write(chunk);

                    // END is a shared marker and is never recycled.
                    if (chunk != BufferPipe.END) {
                        // return the written buffer to the pool while it has room
                        BufferPool pool = queue.pool;
                        Queue free = pool.free;
                        if (free.size() < pool.capacity) {
                            chunk.clear();
                            free.add(chunk);
                        }
                    }
                }
                in.close();
                in = null;
            }

            // Forcing a FileChannel writes data and metadata to the device before the lengths are
            // compared.
            if (out instanceof FileChannel) {
                ((FileChannel) out).force(true);
            }

            out.close();
            out = null;

            // Success requires equal lengths; only then is the time copied and, for MOVE, the
            // source deleted, so a failed move keeps its source.
            if (target.getLength() == file.getLength()) {
                target.setLastModified(file.getLastModified());
                if (type == JobType.MOVE) {
                    file.delete();
                }
            } else {
                // A cancelled copy is removed quietly; a short one that was not cancelled is an error.
                if (!mutex.cancelled) {
                    err = new IOException("Transfer size verification failed " + file.getLength() + " != " + target.getLength());
                }

                target.delete();
            }
        } catch (IOException ex) {
            // On failure the partial target is deleted, then the pipe and channels are closed; an
            // error while closing in or out replaces the saved exception.
            err = ex;
            if (out != null) {
                try {
                    out.close();
                    target.delete();
                } catch (IOException ignored) {
                }
            }

            if (queue != null) {
                queue.close();
                queue = null;
            }

            if (in != null) {
                try {
                    in.close();
                } catch (IOException closeError) {
                    err = closeError;
                }
                in = null;
            }

            if (out != null) {
                try {
                    out.close();
                } catch (IOException closeError) {
                    err = closeError;
                }
                out = null;
            }
        } finally {
            // Closes whatever the success path or the catch left open, ignoring close errors.
            if (queue != null) {
                queue.close();
            }

            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }

            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
        // The done line is logged on failure too, then the saved exception is rethrown.
        LogUtil.log(Level.FINE, "Group:", Integer.toString(mutex.groupId), "TransferJob.execute() done", file.getName(), target.getName(), err == null ? null : err.toString());
        if (err != null) {
            throw err;
        }
    }

    @Override
    public final void collect(TransferStats stats) throws IOException {
        // Like prepare, this resolves a directory target to the child with the source's name and
        // keeps it in target before counting.
        if (target.isDirectory()) {
            target = target.getChild(file.getName());
        }
        countFile(stats, file, target);
    }

    @Override
    public final long getSize() {
        return file.getLength() - 0;
    }

    @Override
    public final byte getPercent() {
        long len = file.getLength();
        // Example: 2,500 of 10,000 bytes gives 25; an empty source reports 100 so the division
        // never uses zero.
        if (len == 0) {
            return 100;
        }
        return (byte) ((transferred - 0) * 100 / len);
    }

    @Override
    public final long getTransferred() {
        return transferred - 0;
    }

    /**
     * The resolved target is stored in target, so execute2 writes to the child rather than to the
     * directory.
     */
    public final boolean prepare(FileOperationBatch mutex) throws IOException {
        if (!file.exists()) {
            throw new FileNotFoundException("Source not found " + file.getPath());
        }

        if (target.isDirectory()) {
            target = target.getChild(file.getName());
        }

        if (target.exists() && !mutex.overwrites.contains(target)) {
            LogUtil.log(Level.INFO, "Group:", Integer.toString(mutex.groupId), "TransferJob.execute() excluded", file.getName(), target.getName());
            return false;
        } else {
            return true;
        }
    }

}
