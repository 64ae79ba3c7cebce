/*
 * Adapts the FatStore interface to a FAT driver. Each FatStore call is forwarded either to an
 * abstract member that the driver supplies or, for chains and free space, to the shared FatVolume.
 * getFreeSpace counts the clear runs in the volume's allocation bitmap.
 */
package handler;

import exfat.FatEntry;
import exfat.FatStore;
import exfat.FatVolume;
import fat.AbstractFatFile;
import fat.ExtentList;
import fat.RunSetOps;

import java.nio.ByteBuffer;

/**
 * Base of the FAT12/16/32 drivers: the FatStore calls in terms of the handlers' own members.
 */
public abstract class ConnectionWrapper implements FatStore {
    public final FatVolume fatVolume;

    public ConnectionWrapper(FatVolume volume) {
        this.fatVolume = volume;
    }

    public abstract FatEntry openFile(AbstractFatFile parent, int offset, ByteBuffer buffer, int pos, int size);

    public abstract FatEntry createFile(AbstractFatFile parent, String name);

    /**
     * The value written as the end of a cluster chain.
     */
    public abstract int getMaxClusterCount();

    public abstract int getEntrySize();

    public void setExtents(ExtentList list) {
    }

    @Override
    public final FatEntry createEntry(AbstractFatFile parent, int state, ByteBuffer buffer, int offset, int entryGroupCount) {
        return openFile(parent, state, buffer, offset, entryGroupCount);
    }

    @Override
    public final FatEntry findEntry(AbstractFatFile parent, String name) {
        return createFile(parent, name);
    }

    @Override
    public final int getBytesPerCluster() {
        return getMaxClusterCount();
    }

    @Override
    public final int getTotalClusters() {
        return getEntrySize();
    }

    @Override
    public final void writeAttributes(ExtentList newAttributes) {
        setExtents(newAttributes);
    }

    @Override
    public final ExtentList getAttributes(FatEntry entry) {
        return fatVolume.buildChain(entry);
    }

    /**
     * Free bytes: the clear clusters from 2 to the last cluster.
     */
    @Override
    public final long getFreeSpace() {
        fatVolume.preallocate(fatVolume.lastCluster);
        RunSetOps used = fatVolume.allocationBitmap;
        long free = 0;
        int end = fatVolume.lastCluster + 1;
        int at = 2;
        // Holds the bitmap's lock for the whole scan. Each pass jumps from a clear bit to the next
        // set bit and adds that run. With lastCluster 10 and clusters 2 to 4 and 8 in use, the
        // runs 5 to 7 and 9 to 10 give 5 free clusters.
        synchronized (used) {
            while (at < end) {
                int clear = used.nextClear(at);
                if (clear < 0 || clear >= end) {
                    break;
                }
                int set = used.nextSet(clear);
                // With no set bit before end, the run extends to end.
                if (set < 0 || set > end) {
                    set = end;
                }
                free += set - clear;
                at = set;
            }
        }
        // The free cluster count times the volume's block size gives the free bytes.
        return free * fatVolume.getBlockSize();
    }
}
