/*
 * Presents a resident value, a buffer held in the record, as a read-only ClusterSource. Positions
 * count from index 0 of data up to its limit, so setPosition2 reports the bytes left and read
 * copies from that point. Writes throw, and truncate, listeners and close do nothing.
 */
package ntfs;

import buffers.ClusterSource;
import buffers.RandomAccessSource;
import buffers.SourceListener;
import fat.OpenMode;
import java.nio.ByteBuffer;
import usb.transfer.CommandBlock;

/**
 * Reads a resident attribute value, held in its record, through the same channel as data that
 * lies in clusters. Positions are offsets in the value.
 */
public final class ResidentSource implements ClusterSource, RandomAccessSource {
    public final ByteBuffer data;
    public final int blockSize;
    public long position;

    public ResidentSource(ByteBuffer data, int blockSize) {
        this.data = data;
        this.blockSize = blockSize;
    }

    @Override
    public long length() {
        return data.limit();
    }

    @Override
    public int getBlockSize() {
        return blockSize;
    }

    @Override
    public int setPosition2(long position) {
        this.position = position;
        // The bytes left from position, or 0 at or past the end: with a limit of 100, position 30
        // gives 70.
        return (int) Math.max(0, data.limit() - position);
    }

    @Override
    public RandomAccessSource getSource() {
        return this;
    }

    @Override
    public long getPosition() {
        return position;
    }

    @Override
    public int read(ByteBuffer dst, long position) {
        // At or past the end of the value, -1 marks the end of the data.
        if (position >= data.limit()) {
            return -1;
        }
        ByteBuffer value = data.duplicate();
        value.position((int) position);
        // The copy stops at the end of the value or at the room left in dst, whichever comes
        // first: a limit of 100, position 90 and 50 free bytes copy 10, so dst.put never
        // overflows.
        value.limit((int) Math.min(data.limit(), position + dst.remaining()));
        int count = value.remaining();
        dst.put(value);
        return count;
    }

    @Override
    public long size() {
        return data.limit();
    }

    @Override
    public void truncate(long newLength) {
    }

    @Override
    public CommandBlock getMetadata() {
        return null;
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public void setListener(SourceListener listener) {
    }

    @Override
    public int writeTo(ByteBuffer buffer, long position, OpenMode mode) {
        throw new UnsupportedOperationException("Resident data is read only here");
    }

    @Override
    public void close() {
    }
}
