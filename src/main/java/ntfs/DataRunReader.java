/*
 * Iterates over the blocks of an index allocation stream, one call at a time. Each block whose bit
 * is set in the bitmap comes back as an IndexBlock, and blocks whose bit is clear are skipped. The
 * constructor takes the bitmap, the entry factory and an open channel from the IndexTree, and
 * sizes one reusable buffer from the device. Each call() refills that buffer from the channel once
 * the cursor reaches the end of the bytes last read, then slices one block of clusterSize bytes
 * out of it. Reading moves forward through shared cursor fields, so calls must not interleave.
 * close() releases the channel.
 */
package ntfs;

import buffers.SectorDevice;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.BitSet;
import java.util.concurrent.Callable;

public final class DataRunReader implements Callable<IndexBlock>, AutoCloseable {

    /**
     * Bitmap of blocks: a set bit i means block i of the stream is returned, a clear bit means it
     * is read past.
     */
    public final BitSet clusters;
    public final AttributeFactory runFactory;
    /**
     * One past the highest set bit, so unset blocks at the end are never read. An empty bitmap
     * gives 0, and call() then returns null at once.
     */
    public final int runCount;
    public final ByteBuffer buffer;
    public FileChannel channel;

    /**
     * Size in bytes of one index block, taken from the volume's index record size.
     */
    public final int clusterSize;

    /**
     * Count of valid bytes placed in buffer by the last read. When the position reaches it, the
     * next call refills the buffer.
     */
    public int offset;
    /**
     * Number of the next block to examine, counted from the start of the stream.
     */
    public int index;

    public DataRunReader(IndexTree index, IoContext context) {
        try {
            clusters = index.getBitmap();
            runFactory = index.root.getCollation();
            channel = index.openIndexChannel(context);
            clusterSize = ((Volume) context).indexRecordSize;
            SectorDevice device = (SectorDevice) context;
            buffer = SectorDevice.allocateBuffer(
                    SectorDevice.optimalFileSize(device.backingSource.getBlockSize(), channel.size(), clusterSize),
                    device.usesLongNames()
            );
            // Position at capacity with offset 0 makes the first call() see pos >= offset and do
            // the first read.
            buffer.position(buffer.capacity());
            runCount = clusters.previousSetBit(clusters.length()) + 1;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    @Override
    public void close() {
        try {
            if (channel != null) {
                channel.close();
                channel = null;
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    @Override
    public IndexBlock call() {
        try {
            // Past the last set bit the reader is exhausted and returns null.
            if (index >= runCount) {
                return null;
            }
            int pos = buffer.position();
            if (pos >= offset) {
                buffer.clear();
                // Reads no more than the blocks still to visit need. For example, 4096-byte blocks
                // with 3 left and a 65536-byte buffer read at most 12288 bytes.
                buffer.limit(
                        Math.min(buffer.capacity(),
                                (runCount - index) * clusterSize
                        )
                );
                channel.read(buffer);
                pos = 0;
                // offset records how many bytes arrived, and the cursor restarts at 0.
                offset = buffer.position();
                buffer.position(0);
            }
            // For an unset block, the cursor moves one block on and call() recurses, so callers
            // only see live blocks. Each skipped block adds one stack frame.
            if (!clusters.get(index)) {
                index++;
                buffer.limit(offset);
                buffer.position(pos + clusterSize);
                return call();
            } else {
                buffer.limit(pos + clusterSize);
                // Setting the limit before slicing gives a view of exactly one block that shares
                // the buffer's storage.
                ByteBuffer buffer1 = buffer.slice();
                buffer.position(pos + clusterSize);
                index++;
                // A new slice starts in big-endian order, so little-endian is set for the on-disk
                // fields.
                buffer1.order(ByteOrder.LITTLE_ENDIAN);
                return new IndexBlock(runFactory, buffer1);
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
