package fat;

import buffers.SectorDevice;
import buffers.RandomAccessSource;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

/**
 * SectorReader that caches the content of each sector read
 */

public final class CachedSectorReader {

    /* SectorCache caches the contents of each sector read.
     * If a read is a dup of 0, then re-read
     */
    public final HashMap<Long, ByteBuffer> sectorCache;
    public final RandomAccessSource reader;
    public final short sectorSize;
    public final boolean useDirectBuffer;

    /**
     * Creates a sector reader for the underlying device.
     *
     * @param richio        Device to read from
     * @param sectorSize2   Device sector size
     * @param useDirectBuff Allocate a direct buffer
     */
    public CachedSectorReader(RandomAccessSource richio, short sectorSize2, boolean useDirectBuff) {
        super();
        sectorCache = new HashMap<>();
        this.reader = richio;
        this.sectorSize = sectorSize2;
        this.useDirectBuffer = useDirectBuff;
    }

    /**
     * Reads length bytes starting at <code>sectorIndex</code> by calling readSector() one or more times
     *
     * @param length      Length in bytes to read
     * @param sectorIndex Starting sector number
     * @return Buffer with length bytes of data
     * @throws IOException Read error
     */


    public final ByteBuffer readBytes(final int length, long sectorIndex) throws IOException {
        // Whole sectors are copied, then part of the last one. For 1000 bytes with 512-byte
        // sectors, it copies 512 then 488 bytes. Length 0 reads nothing.
        final ByteBuffer ret = SectorDevice.allocateBuffer(length, useDirectBuffer);
        while (ret.hasRemaining()) {
            ByteBuffer buffer = readSector(sectorIndex);
            int newLimit = Math.min(ret.remaining(), buffer.capacity());
            buffer.limit(newLimit);
            ret.put(buffer);
            sectorIndex++;
        }
        ret.flip();
        ret.order(ByteOrder.LITTLE_ENDIAN);
        return ret;
    }

    /**
     * Reads a single sector info a buffer with capacity = getSectorSize()
     *
     * @param sectorIndex FS Sector Index
     * @return ByteBuffer containing the data with position=0 and remaining=capacity
     * @throws IOException Read Error
     */
    public final ByteBuffer readSector(final long sectorIndex) throws IOException {
            /*
            If the sector is cached, return its content
            this avoids a disk read
            */
        ByteBuffer ret = sectorCache.get(sectorIndex);
        if (ret == null) {
            ret = SectorDevice.allocateBuffer(this.sectorSize, this.useDirectBuffer);
            final int maxRetries = 3;
            int i;
            for (i = 0; i < maxRetries; i++) {
                final int size = this.sectorSize;
                // The int size is widened to long before multiplying, so sector 3 of 512 bytes is
                // read at byte 1536 without overflow.
                final int readSize = this.reader.read(ret, size * sectorIndex);
                if (readSize != size)
                    throw new IOException("Read Sector Failed: 0x" + Long.toHexString(sectorIndex) + " " + readSize);
                ret.flip();
                // Duplicate buffer so position is not moved in the cache.
                sectorCache.put(sectorIndex, ret.duplicate());
                // A non-zero sector whose bytes equal cached sector 0 counts as a misread and is
                // read again, up to three attempts. The check applies only once sector 0 is
                // cached.
                if (sectorIndex == 0 || !ret.equals(sectorCache.get(0L)))
                    break;
            }

            if (i == maxRetries) {
                sectorCache.remove(sectorIndex);
                throw new IOException("SectorReader.readSector(" + sectorIndex + ") returned sector 0");
            }

        } else {
            // A cleared duplicate gives the caller position 0 and the full limit without moving
            // the cached buffer.
            ret = ret.duplicate();
            ret.clear();
        }
        // duplicate() does not carry the byte order over, so little-endian is set on every return.
        ret.order(ByteOrder.LITTLE_ENDIAN);
        return ret;
    }
}
