package cache;

import exfat.ExFatVolume;
import fat.OpenMode;

import java.nio.ByteBuffer;

/**
 * A window of FAT entries: entries base (inclusive) to end (exclusive) of the first FAT, read in
 * one piece and written back to every FAT copy.
 */
public final class CircularBuffer {
    public final Object volume;
    public final Object buffer;
    public final int capacity;
    public final int entrySize;
    public int base = Integer.MIN_VALUE;
    public int end = Integer.MIN_VALUE;

    public CircularBuffer(ExFatVolume volume, int bytes, int entrySize) {
        this.volume = volume;
        this.entrySize = entrySize;
        this.capacity = Math.max(bytes / entrySize, 1);
        this.buffer = buffers.SectorDevice.allocateBuffer(capacity * entrySize, false);
    }

    private long fatPosition(int fat) {
        ExFatVolume vol = (ExFatVolume) volume;
        return vol.totalLength + vol.clusterOffsets[fat] + (long) base * entrySize;
    }

    /**
     * Loads the window that holds cluster, and extends the volume's allocation map with it.
     */
    public void load(int cluster) {
        ExFatVolume vol = (ExFatVolume) volume;
        ByteBuffer buf = (ByteBuffer) buffer;
        base = cluster - cluster % capacity;
        long left = (long) vol.fatSize - (long) base * entrySize;
        buf.clear();
        buf.limit((int) Math.max(0, Math.min(buf.capacity(), left)));
        vol.backingSource.read(buf, fatPosition(0));
        buf.flip();
        end = base + buf.limit() / entrySize;
        int known = vol.allocationBitmap.length();
        if (known >= base && known < end) {
            buf.position((known - base) * entrySize);
            vol.applyBitmapBuffer(base, known, buf);
        }
        buf.clear();
        buf.limit((end - base) * entrySize);
    }

    /**
     * Frees up to count entries from start inside this window and writes them back.
     *
     * @return the number of entries freed
     */
    public int readRun(int start, int count) {
        ByteBuffer buf = (ByteBuffer) buffer;
        int stop = Math.min(start + count, end);
        for (int i = start; i < stop; i++) {
            int at = (i - base) * entrySize;
            if (entrySize == 2) {
                buf.putShort(at, (short) 0);
            } else {
                buf.putInt(at, 0);
            }
        }
        writeBack((start - base) * entrySize, (stop - base) * entrySize);
        return stop - start;
    }

    /**
     * Writes bytes from (inclusive) to to (exclusive) of the window to every FAT.
     */
    public void writeBack(int from, int to) {
        ExFatVolume vol = (ExFatVolume) volume;
        ByteBuffer buf = ((ByteBuffer) buffer).duplicate();
        for (int fat = 0; fat < vol.clusterOffsets.length; fat++) {
            buf.limit(to);
            buf.position(from);
            vol.backingSource.writeTo(buf, fatPosition(fat) + from, OpenMode.WRITE_SYSTEM);
        }
    }
}
