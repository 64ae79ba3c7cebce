/*
 * A closeable byte store read and written at absolute positions through ByteBuffers, which also
 * reports its size, read-only state and metadata and holds a change listener.
 */
package buffers;

import fat.OpenMode;
import usb.transfer.CommandBlock;

import java.io.Closeable;
import java.nio.ByteBuffer;

public interface RandomAccessSource extends Closeable {
    public int read(final ByteBuffer dst, final long position);

    public long size();

    public int getBlockSize();

    void truncate(final long newLength);

    public CommandBlock getMetadata();

    public boolean isReadOnly();

    public void setListener(final SourceListener listener);

    public int writeTo(ByteBuffer buffer, long appendPosition, OpenMode appendMode);
}
