/*
 * Exposes a cluster-backed file as a standard FileChannel with its own position. Positional reads
 * and writes move in runs: setPosition2 returns how many bytes lie contiguous at a file offset and
 * leaves the matching backing offset in getPosition, so each loop pass copies at most one run.
 * Relative calls delegate to the positional ones and advance position; mapping and locking are
 * unsupported.
 */
package buffers;

import fat.OpenMode;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * FileChannel over a ClusterSource: positions are mapped to the backing source through
 * setPosition2/getPosition; writes first grow the source (flushTo, extend); close commits it.
 */
public class ChannelAdapter extends FileChannel {
    public final ClusterSource source;
    public final OpenMode mode;
    /**
     * position(long) stores any value; a read there returns -1 and a write there grows the file.
     */
    public long position;

    public ChannelAdapter(ClusterSource source, OpenMode mode) {
        this.source = source;
        this.mode = mode;
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        int n = read(dst, position);
        // n is -1 at end of file, so only positive counts move the position.
        if (n > 0) {
            position += n;
        }
        return n;
    }

    @Override
    public synchronized int read(ByteBuffer dst, long pos) throws IOException {
        long length = source.length();
        // At or past the end the channel reports end of stream.
        if (pos >= length) {
            return -1;
        }
        int total = 0;
        while (dst.hasRemaining() && pos < length) {
            int inRun = source.setPosition2(pos);
            // With no run at pos, whatever was read so far is returned, possibly 0.
            if (inRun <= 0) {
                break;
            }
            // Example: a 4096-byte run, 10000 bytes free in dst and 1000 bytes to end of file give
            // a count of 1000.
            int count = (int) Math.min(Math.min(inRun, dst.remaining()), length - pos);
            // The duplicate's lowered limit keeps the read inside the run without changing dst's
            // limit; dst is advanced by hand afterwards.
            ByteBuffer part = dst.duplicate();
            part.limit(part.position() + count);
            int read = source.getSource().read(part, source.getPosition());
            if (read <= 0) {
                break;
            }
            dst.position(dst.position() + read);
            pos += read;
            total += read;
        }
        return total;
    }

    @Override
    public long read(ByteBuffer[] dsts, int offset, int length) throws IOException {
        long total = 0;
        for (int i = offset; i < offset + length; i++) {
            int n = read(dsts[i]);
            // End of stream on a later buffer returns what was already read; -1 only when nothing
            // was.
            if (n < 0) {
                return total == 0 ? -1 : total;
            }
            total += n;
        }
        return total;
    }

    @Override
    public int write(ByteBuffer src) throws IOException {
        int n = write(src, position);
        position += n;
        return n;
    }

    @Override
    public synchronized int write(ByteBuffer src, long pos) throws IOException {
        if (mode == OpenMode.READ) {
            throw new IOException("Read Only");
        }
        WritableClusterSource writable = (WritableClusterSource) source;
        // end is the offset just past this write: pos 100 with 50 bytes remaining gives 150.
        long end = pos + src.remaining();
        // Only a write past the end grows the source (allocates and marks it changed).
        if (end > source.length()) {
            writable.flushTo(end);
        }
        int total = 0;
        while (src.hasRemaining()) {
            int inRun = source.setPosition2(pos);
            // Unlike read, a missing run fails the call; bytes from earlier runs stay written.
            if (inRun <= 0) {
                throw new IOException("No space at " + pos);
            }
            ByteBuffer part = src.duplicate();
            part.limit(part.position() + Math.min(inRun, src.remaining()));
            int written = source.getSource().writeTo(part, source.getPosition(), mode);
            if (written <= 0) {
                throw new IOException("Write failed at " + pos);
            }
            src.position(src.position() + written);
            pos += written;
            total += written;
        }
        // The length is raised only after every byte is in place.
        if (end > source.length()) {
            writable.extend(end);
        }
        return total;
    }

    @Override
    public long write(ByteBuffer[] srcs, int offset, int length) throws IOException {
        long total = 0;
        for (int i = offset; i < offset + length; i++) {
            total += write(srcs[i]);
        }
        return total;
    }

    @Override
    public long position() {
        return position;
    }

    @Override
    public FileChannel position(long newPosition) {
        position = newPosition;
        return this;
    }

    @Override
    public long size() {
        return source.length();
    }

    @Override
    public FileChannel truncate(long size) throws IOException {
        // Only shrinking changes the file; a larger size leaves it as is.
        if (size < source.length()) {
            ((WritableClusterSource) source).extend(size);
        }
        // A position past the new size is moved back to it.
        if (position > size) {
            position = size;
        }
        return this;
    }

    @Override
    public void force(boolean metaData) {
    }

    @Override
    public long transferTo(long pos, long count, WritableByteChannel target) throws IOException {
        // Copies through a heap buffer of at most 64 KiB without moving position; the inner loop
        // drains it because target.write may take fewer bytes than offered.
        ByteBuffer buffer = ByteBuffer.allocate((int) Math.min(count, 65536));
        long done = 0;
        while (done < count) {
            buffer.clear();
            // The last pass takes only what is left: count 70000 gives 65536, then 4464.
            buffer.limit((int) Math.min(buffer.capacity(), count - done));
            int n = read(buffer, pos + done);
            if (n <= 0) {
                break;
            }
            buffer.flip();
            while (buffer.hasRemaining()) {
                target.write(buffer);
            }
            done += n;
        }
        return done;
    }

    @Override
    public long transferFrom(ReadableByteChannel src, long pos, long count) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate((int) Math.min(count, 65536));
        long done = 0;
        while (done < count) {
            buffer.clear();
            buffer.limit((int) Math.min(buffer.capacity(), count - done));
            int n = src.read(buffer);
            if (n <= 0) {
                break;
            }
            buffer.flip();
            // write stores the whole buffer or throws, so done grows by exactly n.
            done += write(buffer, pos + done);
        }
        return done;
    }

    @Override
    public MappedByteBuffer map(MapMode mode, long position, long size) {
        throw new UnsupportedOperationException();
    }

    @Override
    public FileLock lock(long position, long size, boolean shared) {
        throw new UnsupportedOperationException();
    }

    @Override
    public FileLock tryLock(long position, long size, boolean shared) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void implCloseChannel() throws IOException {
        // A read-only channel leaves the source open.
        if (mode != OpenMode.READ && source instanceof Closeable) {
            ((Closeable) source).close();
        }
    }
}
