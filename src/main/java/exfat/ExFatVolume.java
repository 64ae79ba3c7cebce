/*
 * Manages an exFAT volume's cluster chains and allocation state on top of a sector device. A
 * shared CircularBuffer window caches FAT entries of entrySize bytes. buildChain follows a file's
 * chain through that window into ClusterRun extents, linkChain rewrites entries for a new chain,
 * and freeChain releases clusters a chain no longer uses. allocationBitmap marks clusters used or
 * free; applyBitmapBuffer turns FAT entries into ranges there, and preallocate loads entries until
 * the bitmap covers the requested clusters.
 */
package exfat;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.WeakHashMap;
import java.util.logging.Level;

import cache.CircularBuffer;
import chain.ChainWalker;
import buffers.RandomAccessSource;
import events.VolumeEvent;
import app.log.LogUtil;
import buffers.ChannelAdapter;
import buffers.ConstrainedClusterRunSource;
import buffers.SectorDevice;
import media.metadata.ChunkedChannelReader;
import storage.file.FileNode;
import fat.ClusterRun;
import fat.CorruptionException;
import fat.ExtentList;
import fat.AbstractFatFile;
import fat.OpenMode;
import fat.RunSetOps;

public abstract class ExFatVolume extends SectorDevice {
    public final boolean readOnly2;
    /**
     * Maps each entry returned by the driver to a weak reference to the first equal object handed
     * out, so createChild can return that object again.
     */
    public WeakHashMap canonicalNodes;
    public int clusterCount;
    /**
     * Bytes per FAT entry, either 2 or 4; buildChain throws on any other value.
     */
    public int entrySize;
    public FatEntry cachedHandle;
    public androidx.activity.result.i_2 listener;
    public byte flags;
    public FatStore driver;
    public CircularBuffer window;
    public int lastCluster;
    public final RunSetOps allocationBitmap;
    public int[] fatTable;
    public int regionOffset;
    public long totalBytes;
    /**
     * Equals ~(i2 - 1). For i2 = 4096 it clears the low 12 bits, so a size is rounded down to a
     * multiple of 4096.
     */
    public final long clusterMask;
    public int mountFlags;
    public int[] clusterOffsets;
    public int fatSize;
    public long volumeSerial;
    public boolean warningReported;

    public static final byte[] encodedMessage = {50, -49, 33, -20, 39, -49, 48, -7, 37, -53, 54, -49};
    public static final FatEntry[] EMPTY_ENTRIES = new FatEntry[0];

    public ExFatVolume(long length, int i2, RandomAccessSource scsiLun, RunSetOps allocationBitmap, boolean z) {
        super(i2, length, scsiLun);
        this.readOnly2 = z;
        this.clusterMask = -1 - (i2 - 1);
        this.allocationBitmap = allocationBitmap;
        scsiLun.setListener(this);
    }

    /**
     * Each run goes through the window in pieces: readRun reports how many clusters it handled,
     * and start and end advance by that count, with the window locked for each piece. The run is
     * then cleared in allocationBitmap, clipped to the bitmap's current length. For example, run
     * (10, 5) against a bitmap of length 12 clears only 10 and 11. Finally the driver writes the
     * list, and its extents are emptied.
     */
    public final void freeChain(ExtentList extentList) throws IOException {
        ClusterRun[] extents = extentList.getExtents();
        for (ClusterRun clusterRun : extents) {
            for (int start = (int) clusterRun.getStart(), end = (int) clusterRun.getLength(); end > 0; ) {
                synchronized (this.window) {
                    this.window.load(start);
                    int runCount = this.window.readRun(start, end);
                    end -= runCount;
                    start += runCount;
                }
            }
            // release the run in the allocation bitmap
            int i = (int) clusterRun.getStart();
            int i2 = ((int) clusterRun.getLength()) + i;
            synchronized (this.allocationBitmap) {
                int length = this.allocationBitmap.length();
                if (this.allocationBitmap.length() > i) {
                    this.allocationBitmap.setRange(i, Math.min(length, i2), false);
                }
            }
        }
        this.driver.writeAttributes(extentList);
        extentList.extents = new ClusterRun[0];
    }

    public abstract ArrayList listEntries(AbstractFatFile fatFileEntry, ChunkedChannelReader chunkedChannelReader);

    /**
     * A first byte of 0xE5 marks a deleted entry and is refused. Otherwise the buffer is switched
     * to little-endian before the driver parses it from position to limit.
     */
    public final FatEntry parseEntry(AbstractFatFile fatFileEntry, ByteBuffer buffer, int i) throws IOException {
        if (buffer.get(0) == -27) {
            throw new IOException("Attempt to update deleted file!");
        }
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return this.driver.createEntry(fatFileEntry, i, buffer, buffer.position(), buffer.limit());
    }

    /**
     * Clamps j to lastCluster. If the bitmap is shorter than that, FAT entries are loaded from its
     * current end through a private window of at most 131072 entries. The loop measures progress
     * by allocationBitmap.length(), so each load must extend the bitmap. For example, a target of
     * 300000 with an empty bitmap and 4-byte entries gives a window of 524288 bytes.
     */
    public void preallocate(long j) {
        int length;
        if (j > this.lastCluster) {
            j = this.lastCluster;
        }
        synchronized (this.allocationBitmap) {
            int target = (int) j;
            if (this.allocationBitmap.length() < target) {
                int bufSz = Math.min(target - this.allocationBitmap.length(), 131072);

                CircularBuffer window = new CircularBuffer(this, bufSz * this.entrySize, this.entrySize);

                length = this.allocationBitmap.length();
                while (length < target) {
                    window.load(this.allocationBitmap.length());
                    length = this.allocationBitmap.length();
                }
            }
        }
    }

    /**
     * Reads entries from the buffer's position, counts a nonzero entry as used, and writes each
     * run of equal state into allocationBitmap. The first entry read has index endCluster -
     * startCluster. For example, with both clusters at 100 and 4-byte entries 5, 6, 0, 0, the
     * calls are setRange(100, 100, false), then setRange(100, 102, true), and finally
     * setRange(102, 104, false).
     */
    public void applyBitmapBuffer(int startCluster, int endCluster, ByteBuffer buffer) {
        int runStart = endCluster - startCluster;
        int i = this.entrySize * runStart;
        boolean z2 = false;
        while (buffer.hasRemaining()) {
            boolean z;
            if (this.entrySize == 4) {
                z = buffer.getInt() != 0;
            } else {
                z = buffer.getShort() != 0;
            }
            // a change of state closes the previous run
            if (z != z2) {
                int i2 = i / this.entrySize;
                this.allocationBitmap.setRange(runStart + startCluster, startCluster + i2, z2);
                z2 = z;
                runStart = i2;
            }
            i += this.entrySize;
        }
        int limit = buffer.limit() / this.entrySize;
        this.allocationBitmap.setRange(runStart + startCluster, startCluster + limit, z2);
    }

    /**
     * Turns the chain starting at the entry's first cluster into runs of consecutive clusters; a
     * first cluster outside 2..lastCluster gives an empty list. A chain longer than twice the
     * shared window's capacity gets a private window sized to a quarter of its entries plus one
     * sector, rounded down by clusterMask. For example, 5→6→7→20→end yields runs (5, 3) and (20,
     * 1). A run closes whenever an entry is not the next cluster, including an end value outside
     * 2..lastCluster, which also stops the loop.
     */
    public final ExtentList buildChain(FatEntry fatFileEntry) {
        if (fatFileEntry.cachedLength > this.lastCluster || fatFileEntry.cachedLength < 2) {
            return new ExtentList(ClusterRun.EMPTY);
        }
        int length = (int) (fatFileEntry.getLength() / this.blockSize);
        ClusterRun[] extents = new ClusterRun[1];
        CircularBuffer buffer = this.window;
        if (length > buffer.capacity * 2) {
            buffer = new CircularBuffer(this, (int) ((length / 4 * this.entrySize + this.sectorSize) & this.clusterMask), this.entrySize);
        }
        int i4;
        synchronized (buffer) {
            int i2 = buffer.base;
            // index is the cluster's slot in the window, or Integer.MIN_VALUE while nothing is
            // loaded. An index outside the window causes a load on the next pass.
            int index = i2 == Integer.MIN_VALUE ? Integer.MIN_VALUE : fatFileEntry.cachedLength - i2;
            ByteBuffer byteBuffer = (ByteBuffer) buffer.buffer;
            i4 = 0;
            int cachedLength = fatFileEntry.cachedLength;
            int cachedLength2 = fatFileEntry.cachedLength;
            while (cachedLength2 <= this.lastCluster && cachedLength2 >= 2) {
                int nextPathId;
                boolean z = false;
                if (index >= 0 && index < buffer.capacity) {
                    z = true;
                }
                if (!z) {
                    buffer.load(cachedLength2);
                    int base = buffer.base;
                    index = base == Integer.MIN_VALUE ? Integer.MIN_VALUE : cachedLength2 - base;
                }
                if (this.entrySize == 2) {
                    nextPathId = byteBuffer.getShort(index << 1) & 0xFFFF;
                } else {
                    if (this.entrySize != 4) {
                        throw new RuntimeException("Invalid Byte Size " + this.entrySize);
                    }
                    nextPathId = byteBuffer.getInt(index << 2);
                }
                if (nextPathId == cachedLength2 + 1) {
                    index++;
                } else {
                    int base = buffer.base;
                    index = base == Integer.MIN_VALUE ? Integer.MIN_VALUE : nextPathId - base;
                    if (i4 == extents.length) {
                        // The array grows by doubling and is trimmed to i4 runs on return.
                        extents = Arrays.copyOf(extents, extents.length * 2);
                    }
                    extents[i4] = new ClusterRun(cachedLength, (cachedLength2 - cachedLength) + 1);
                    cachedLength = nextPathId;
                    i4++;
                }
                cachedLength2 = nextPathId;
            }
        }
        return new ExtentList(extents.length != i4 ? Arrays.copyOf(extents, i4) : extents);
    }

    /**
     * Reads one sector at totalLength and requires 0x55 and 0xAA at bytes 510 and 511; this is
     * checked before the read length. The later check reads the same two bytes as a short: -21931
     * is 0xAA55, which is what they give only under little-endian order.
     */
    public final ByteBuffer readBootSector() throws IOException {
        boolean direct = usesLongNames();
        ByteBuffer allocateBuffer = SectorDevice.allocateBuffer(this.sectorSize, direct);
        long j = (((long) this.sectorSize) * 0) + this.totalLength;
        int read = this.backingSource.read(allocateBuffer, j);
        if (allocateBuffer.get(510) != 85 || allocateBuffer.get(511) != -86) {
            throw new IOException("Invalid System Sector: r 0x" + Long.toHexString(0));
        } else if (read == this.sectorSize) {
            allocateBuffer.flip();
        } else {
            throw new IOException("Short read of the boot sector: " + read);
        }
        if (allocateBuffer.getShort(510) != -21931) {
            throw new CorruptionException("Missing Boot Sector Signature");
        }
        return allocateBuffer;
    }

    /**
     * Changes a file's FAT chain from extentList to extentList2. common counts the leading
     * clusters both walkers yield alike. Old clusters past that point are freed, and if the new
     * chain is empty, the first cluster is simply set to 0. For example, old chain 10, 11, 12 and
     * new chain 10, 11, 12, 13 free nothing and rewrite the entries of clusters 12 and 13.
     */
    public void linkChain(FatEntry fatFileEntry, ExtentList extentList, ExtentList extentList2) throws IOException {
        long max;
        int i;
        ChainWalker chainWalker;
        int next;
        int i2;
        long totalLength = extentList.totalLength();
        long newLength = extentList2.totalLength();
        // The clusters that both chains share at the same places; a file emptied and written
        // again shares none.
        long common = 0;
        ChainWalker oldWalker = new ChainWalker(extentList, 0, -1), newWalker = new ChainWalker(extentList2, 0, -1);
        while (common < Math.min(totalLength, newLength) && oldWalker.next() == newWalker.next()) common++;
        if (common < totalLength) {
            // The old clusters past the shared ones are freed, and the chain is ended at the new last one.
            ArrayList<ClusterRun> cut = new ArrayList<>();
            long keep = common;
            for (ClusterRun run : extentList.getExtents()) {
                // Skips the first keep clusters across runs. With runs (10, 4) and (30, 3) and
                // common 5, the first run is kept whole and (31, 2) is cut.
                long skip = Math.min(keep, run.getLength());
                if (skip < run.getLength()) {
                    cut.add(new ClusterRun(run.getStart() + skip, run.getLength() - skip));
                }
                keep -= skip;
            }
            freeChain(new ExtentList(cut.toArray(new ClusterRun[0])));
            totalLength = common;
            if (newLength == 0) {
                fatFileEntry.cachedLength = 0;
                return;
            }
        }
        if (totalLength > 0) {
            max = totalLength - 1;
        } else {
            max = totalLength;
        }
        int bytesPerCluster = this.driver.getBytesPerCluster();
        // The walk starts at max, the last shared cluster, so that cluster's entry is rewritten to
        // point onward. Each entry gets the walker's following value.
        chainWalker = new ChainWalker(extentList2, (int) max, bytesPerCluster);
        next = chainWalker.next();
        synchronized (this.window) {
            // i2..i is the dirty byte range of the current window
            i2 = 4096;
            i = 0;
            while (true) {
                int next2 = chainWalker.next();
                // Leaving the window first writes back its dirty range, if there is one, and then
                // loads the window holding next.
                if (next < this.window.base || next >= this.window.end) {
                    if (i2 != 4096) {
                        this.window.writeBack(i2, i);
                    }
                    this.window.load(next);
                    i2 = 4096;
                    i = 0;
                }
                int i4 = next - this.window.base;
                ExFatVolume volume = (ExFatVolume) this.window.volume;
                ByteBuffer byteBuffer = (ByteBuffer) this.window.buffer;
                // Byte offset of next's entry in the window; 2-byte entries keep only the low 16
                // bits of next2.
                int i5 = i4 * volume.entrySize;
                if (volume.entrySize == 2) {
                    byteBuffer.putShort(i5, (short) next2);
                } else if (volume.entrySize == 4) {
                    byteBuffer.putInt(i5, next2);
                }
                if (i2 > i5) {
                    i2 = i5;
                }
                int i6 = i5 + this.entrySize;
                if (i < i6) {
                    i = i6;
                }
                // The walk ends after writing a value equal to bytesPerCluster, the walker's third
                // argument, and flushes the dirty range.
                if (next2 == bytesPerCluster) {
                    this.window.writeBack(i2, i);
                    break;
                }
                next = next2;
            }
        }
        // The entry's first cluster becomes the start of the new list's first run, or 0 if the
        // list has no runs.
        max = extentList2.extents.length != 0 ? extentList2.extents[0].getStart() : 0;
        fatFileEntry.cachedLength = (int) max;
    }

    @Override
    public final FileNode getRoot() {
        if (this.cachedHandle == null) {
            this.cachedHandle = this.driver.getRoot();
        }
        return this.cachedHandle;
    }

    /**
     * Drops the cached root and, unless the volume is read-only, flushes the driver. An error from
     * the superclass takes precedence over a flush failure.
     */
    @Override
    public final IOException getError() {
        IOException iOException = null;
        this.cachedHandle = null;
        if (this.driver != null && !this.readOnly2) {
            try {
                this.driver.flush();
            } catch (IOException e) {
                iOException = e;
            }
        }
        IOException superException = super.getError();
        return superException != null ? superException : iOException;
    }

    @Override
    public final boolean isReadOnly() {
        return this.readOnly2;
    }

    /**
     * While the object already handed out for an equal entry is still reachable, that object is
     * returned, so callers share one instance. Otherwise the driver's new object is returned, and
     * it is stored if no mapping exists yet. The method is synchronized on the volume, which
     * guards the map.
     */
    @Override
    public final synchronized AbstractFatFile createChild(AbstractFatFile fatFileEntry, String str) {
        WeakReference weakReference;
        if (this.canonicalNodes == null) {
            this.canonicalNodes = new WeakHashMap();
        }
        AbstractFatFile cacheEntry = this.driver.findEntry(fatFileEntry, str);
        weakReference = (WeakReference) this.canonicalNodes.get(cacheEntry);
        if (weakReference == null) {
            this.canonicalNodes.put(cacheEntry, new WeakReference(cacheEntry));
        } else {
            AbstractFatFile fatFileEntry2 = (AbstractFatFile) weakReference.get();
            if (fatFileEntry2 != null) {
                cacheEntry = fatFileEntry2;
            }
        }
        return cacheEntry;
    }

    /**
     * Extents are fetched from the driver once and cached on the node. Reads get a source limited
     * to the node's length, built with base offset regionOffset + totalLength. Writes first load
     * the allocation bitmap up to lastCluster, then get a tracked channel over a
     * FatEntryOutputStream.
     */
    @Override
    public final FileChannel checkChannelAccess(AbstractFatFile fatFileEntry, OpenMode dataMode) {
        super.checkChannelAccess(fatFileEntry, dataMode);
        FatEntry node = (FatEntry) fatFileEntry;
        ExtentList extents = node.attributes;
        if (extents == null) {
            extents = this.driver.getAttributes(node);
            node.setAttributes(extents);
        }
        ChannelAdapter channel;
        if (dataMode == OpenMode.READ) {
            ConstrainedClusterRunSource source = new ConstrainedClusterRunSource(this, this.regionOffset + this.totalLength, extents, node.getLength());
            channel = new ChannelAdapter(source, dataMode);
        } else {
            preallocate(this.lastCluster);
            FatEntryOutputStream stream = new FatEntryOutputStream(this, node, extents);
            channel = new ChannelAdapter(stream, dataMode);
            trackChannel(channel);
        }
        return channel;
    }

    @Override
    public final long getFreeSpace() {
        try {
            return this.driver.getFreeSpace();
        } catch (IOException e2) {
            // An IOException is logged and reported as 0 free bytes.
            LogUtil.logBytes(Level.WARNING, encodedMessage, e2.toString());
            return 0;
        }
    }

    @Override
    public final long getTotalSpace() {
        // Treats (lastCluster - 1) as unsigned 32 bits and multiplies by the block size. For
        // example, lastCluster 1001 with 4096-byte blocks gives 4,096,000.
        return (((long) (this.lastCluster - 1)) & 4294967295L) * ((long) this.blockSize);
    }

    /**
     * Reads the directory through a chunked little-endian reader whose buffer size must lie in
     * 1..1073741823, then filters the result of listEntries. Entries with isDirty() set become the
     * volume label and are removed. Entries with a negative size, or an id already seen, are
     * dropped; for duplicates, the later one goes. Only the first such problem per volume raises a
     * VolumeEvent, but each one is logged. An empty result returns the shared EMPTY_ENTRIES.
     */
    @Override
    public final AbstractFatFile[] readChildren(AbstractFatFile fatFileEntry) {
        try {
            FatEntry[] fatFileEntryArr = EMPTY_ENTRIES;
            FileChannel openChannel = fatFileEntry.openChannel(OpenMode.READ);
            long size = openChannel.size();
            int blockSize = this.backingSource.getBlockSize();
            int bufferSize = SectorDevice.optimalFileSize(blockSize, size, this.sectorSize);
            if (bufferSize > 1073741823 || bufferSize <= 0) {
                throw new CorruptionException("Invalid bufferSize: " + bufferSize + " " + openChannel.size() + " " + this.sectorSize);
            }
            ChunkedChannelReader buffer = new ChunkedChannelReader(openChannel, bufferSize, usesLongNames());
            buffer.buffer.order(ByteOrder.LITTLE_ENDIAN);
            List listEntries = listEntries(fatFileEntry, buffer);
            if (!listEntries.isEmpty()) {
                HashMap hashMap = new HashMap();
                Iterator it = listEntries.iterator();
                while (it.hasNext()) {
                    FatEntry fatFileEntry2 = (FatEntry) it.next();
                    if (fatFileEntry2.isDirty()) {
                        this.label = fatFileEntry2.getName();
                        it.remove();
                    } else {
                        if (fatFileEntry2.getLength() < 0) {
                            String s = "Negative Size (Dir" + fatFileEntry.getPath() + " File: " + fatFileEntry2.getName() + "Size: " + fatFileEntry2.getLength() + ")";
                            if (!this.warningReported) {
                                this.warningReported = true;
                                this.eventState.w(new VolumeEvent(2, s));
                            }
                            LogUtil.log(Level.WARNING, "FAT", s);
                            it.remove();
                        } else if (hashMap.put(fatFileEntry2.getId(), fatFileEntry2) != null) {
                            String s = "Duplicate id (Dir" + fatFileEntry.getPath() + " File: " + fatFileEntry2.getName() + "Id: " + fatFileEntry2.getId() + ")";
                            if (!this.warningReported) {
                                this.warningReported = true;
                                this.eventState.w(new VolumeEvent(2, s));
                            }
                            LogUtil.log(Level.WARNING, "FAT", s);
                            it.remove();
                        }
                    }
                }
                fatFileEntryArr = (FatEntry[]) listEntries.toArray(fatFileEntryArr);
            }
            return fatFileEntryArr;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so thrown leaves unchanged. The method never returns; its
        // RuntimeException return type only lets callers write throw before the call.
        throw (T) thrown;
    }
}
