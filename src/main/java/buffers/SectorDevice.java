/*
 * Base device on a RandomAccessSource that checks the sector size and derives a cluster size of
 * eight sectors, so one sector holds exactly clusterSize bits. rewriteRuns relies on that ratio to
 * apply rewriteValue to index ranges. Each sector a run touches is read once into a RunList and
 * edited in memory, and all of them are written back through a ChannelAdapter that is then closed.
 * The device registers itself as the source's listener on construction and detaches before closing
 * the source in getError. Failures, checked or not, leave as unchecked throws via rethrow.
 */
package buffers;

import fat.CorruptionException;
import fat.ClusterRun;
import fat.FatFileSystem;
import fat.RunList;
import fat.RunSetOps;
import buffers.RandomAccessSource;
import usb.transfer.CommandBlock;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public abstract class SectorDevice extends FatFileSystem implements SourceListener {

    /**
     * This field is not assigned here, so getBlockSize returns 0 until something sets it.
     */
    public int blockSize;
    public final RandomAccessSource backingSource;
    public final long totalLength;
    public final int sectorSize;
    public final int clusterSize;

    public SectorDevice(int sectorSize, long totalLength, RandomAccessSource backingSource) {
        this.backingSource = backingSource;
        this.totalLength = totalLength;
        // Accepts 512, 1024 and so on up to 4096, in steps of 512.
        if (sectorSize < 512 || (sectorSize % 512) != 0 || sectorSize > 4096) {
            throw new IllegalArgumentException("Illegal sector size: " + sectorSize);
        }

        this.sectorSize = sectorSize;
        backingSource.setListener(this);
        this.clusterSize = sectorSize * 8;
    }

    /**
     * The flag chooses direct over heap allocation; both kinds are little-endian.
     */
    public static ByteBuffer allocateBuffer(final int capacity, final boolean longName) {
        final ByteBuffer allocate = longName ? ByteBuffer.allocateDirect(capacity) : ByteBuffer.allocate(capacity);
        allocate.order(ByteOrder.LITTLE_ENDIAN);
        return allocate;
    }

    /**
     * Preferred 4096, length 1000 and min 512 give 1000, while length 100 gives 512, because
     * minSize is applied after the length clamp.
     */
    public static int optimalFileSize(final int preferedSize, final long length, final int minSize) {
        try {
            int testSize = preferedSize;
            if (testSize > length) {
                testSize = (int) length;
            }

            if (testSize < minSize) {
                testSize = minSize;
            }

            if (testSize <= 0) {
                throw new CorruptionException("Invalid Optimal File Size: (" + length + "," + minSize + ") " + preferedSize);
            }

            return testSize;
        } catch (final Throwable ex) {
            final Throwable localThrowable = ex;
            throw rethrow(localThrowable);
        }
    }

    public final void rewriteRuns(final List<ClusterRun> runs,
                                  final boolean rewriteValue,
                                  final ChannelAdapter collation) {
        try {
            final int localSectorSize = sectorSize;
            final int localClusterSize = clusterSize;
            // ANDing with -clusterSize clears the low bits: with clusterSize 4096, start 5000
            // aligns to 4096, which is block 1.
            final int alignMask = -localClusterSize;
            try {
                final HashMap<Integer, RunList> fat = new HashMap<>(runs.size());
                final ByteBuffer fileSystemBlock = allocateBuffer(localSectorSize, usesLongNames());
                for (final ClusterRun clusterRun : runs) {
                    int alignedPosition;
                    int blockRemaining;
                    final int posBase = (int) clusterRun.getStart();
                    final int endPos = (int) clusterRun.getEnd();
                    alignedPosition = posBase & alignMask;
                    if (alignedPosition < 0) {
                        throw new IllegalArgumentException("Negative start: " + posBase + " 0x" + Integer.toHexString(alignMask) + " " + runs);
                    }
                    int block = alignedPosition / localClusterSize;
                    // Load each touched sector once, then update the covered range
                    do {
                        RunList blockAlloc = fat.get(block);
                        if (blockAlloc == null) {
                            fileSystemBlock.clear();
                            // Block k is read from byte k * sectorSize, since one sector's
                            // sectorSize * 8 bits equal clusterSize indexes.
                            collation.read(fileSystemBlock, (long) block * (long) localSectorSize);
                            fileSystemBlock.flip();
                            blockAlloc = new RunList();
                            blockAlloc.appendLongs(fileSystemBlock);
                            fat.put(block, blockAlloc);
                        }
                        blockRemaining = 0;
                        // For a run from 5000 to 9000, block 1 gets 904 to 4096 and block 2 gets 0
                        // to 808, then the loop stops at 12288; only the first block starts
                        // inside, and each end is capped at clusterSize.
                        if (alignedPosition < posBase) {
                            blockRemaining = posBase - alignedPosition;
                        }
                        blockAlloc.setRange(blockRemaining, Math.min(localClusterSize, endPos - alignedPosition), rewriteValue);
                        alignedPosition += localClusterSize;
                        block++;
                    } while (alignedPosition < endPos);
                }
                // Blocks are written back only after every run is applied, so runs sharing a
                // sector cost one write; the order follows the map, not disk order.
                final Iterator<Integer> iterator = fat.keySet().iterator();
                Integer dirtySector;
                while (iterator.hasNext()) {
                    dirtySector = iterator.next();
                    final RunList runList = fat.get(dirtySector);

                    fileSystemBlock.clear();
                    runList.readInto(fileSystemBlock);
                    fileSystemBlock.flip();
                    collation.write(fileSystemBlock, ((long) dirtySector.intValue()) * (long) localSectorSize);
                }
            } finally {
                // The adapter is closed even when a read or write throws.
                collation.close();
            }
        } catch (final Throwable ex) {
            final Throwable localThrowable = ex;
            throw rethrow(localThrowable);
        }
    }

    @Override
    public final int getBlockSize() {
        return blockSize;
    }

    @Override
    public final boolean usesLongNames() {
        return backingSource.isReadOnly();
    }

    @Override
    public IOException getError() {

        super.getError();

        final RandomAccessSource source = backingSource;
        IOException exception = null;
        // The listener is detached before the close, and a close failure is returned rather than
        // thrown, with null otherwise.
        source.setListener(null);
        try {
            source.close();
        } catch (final IOException ex) {
            exception = ex;
        }

        return exception;
    }

    @Override
    public final Object getHandle() {
        final CommandBlock block = backingSource.getMetadata();
        // For example, totalLength 1048576 with 512-byte sectors gives a count of 2048.
        block.setBlockCount(totalLength / (long) sectorSize);
        // totalLength is the partition's start in bytes: its first sector tells the partitions apart.
        block.setPartitionIndex((int) (totalLength / sectorSize));
        return block;
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
