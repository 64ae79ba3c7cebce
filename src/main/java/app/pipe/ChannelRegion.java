/*
 * Each read uses the channel's positional read at this object's own position and then advances
 * that position by the bytes read. The region is used up once position reaches end.
 */
package app.pipe;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

/** Reads the bytes [start, end) of a file channel by position, leaving the channel's position alone. */
public final class ChannelRegion implements ReadableByteChannel {
    public final FileChannel channel;
    public final long end;
    public long position;

    public ChannelRegion(FileChannel channel, long start, long end) {
        this.channel = channel;
        this.position = start;
        this.end = end;
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        final long left = end - position;
        if (left <= 0) {
            return -1;
        }
        final int limit = dst.limit();
        // Pulls in the destination limit so the read stops at end, e.g. 10 bytes left and 100 free
        // keep only 10. The finally block restores it even if the read throws.
        if (dst.remaining() > left) {
            dst.limit(dst.position() + (int) left);
        }
        try {
            final int n = channel.read(dst, position);
            if (n > 0) {
                position += n;
            }
            return n;
        } finally {
            dst.limit(limit);
        }
    }

    @Override
    public boolean isOpen() {
        return channel.isOpen();
    }

    @Override
    public void close() throws IOException {
        // Closes the file channel itself, not only this view of it.
        channel.close();
    }
}
