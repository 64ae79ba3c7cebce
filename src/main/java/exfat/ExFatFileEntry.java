/*
 * Holds one exFAT directory entry set in memory: a 32-byte file record, then a stream record, then
 * name records. The parsing constructor uses findEntry to locate the stream and name records and
 * readName to gather the name. encodeName builds a new set and passes it to writeBuffer, which
 * stamps in the attributes, times, first cluster, size and checksum. Times go through
 * readTimestamp and writeTimestamp, which pair the DOS time with a 10 ms byte and a 15-minute
 * UTC-offset byte.
 */
package exfat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.TimeZone;

import buffers.ChannelAdapter;
import buffers.SectorDevice;
import fat.ClusterRun;
import fat.CorruptionException;
import fat.ExtentList;
import fat.AbstractFatFile;
import fat.OpenMode;

public class ExFatFileEntry extends FatEntry {
    /**
     * Size in bytes, read from offset 24 of the stream record. writeBuffer writes it to stream
     * offsets 8 and 24.
     */
    public long dataLength;
    public short attributes2;
    public byte secondaryCount;
    /**
     * onTableLoaded result for the stream record. It is always true for the bitmap entry and false
     * for new or flushed entries.
     */
    public boolean flagged;

    /**
     * Builds the entry for the single record at offset i, always named Bitmap. The int at i+20 is
     * its first cluster and the long at i+24 is its size.
     */
    public ExFatFileEntry(ByteBuffer byteBuffer, int i, ExFatVolume2 exvol2) {
        super(null, i, exvol2, 0);
        this.flagged = true;
        this.cachedLength = byteBuffer.getInt(i + 20);
        this.dataLength = byteBuffer.getLong(i + 24);
        this.entryName = "Bitmap";
    }

    public ExFatFileEntry(AbstractFatFile fatFileEntry, int c, ByteBuffer byteBuffer, int start, int limit, ExFatVolume2 exvol2, NameHasher upcase) {
        super(fatFileEntry, c, exvol2, readTimestamp(start + 8, start + 20, byteBuffer, start + 22));
        // The search starts at the second record. If there is no stream record, the fields below
        // are read from the file record itself.
        int start2 = findEntry(byteBuffer, (byte) 0, start, start + 32, limit);
        if (start2 == Integer.MIN_VALUE) {
            start2 = start;
        }
        this.cachedLength = byteBuffer.getInt(start2 + 20);
        this.flagged = upcase.onTableLoaded(start2, byteBuffer);
        this.secondaryCount = byteBuffer.get(start2 + 1);
        int nameLength = byteBuffer.get(start2 + 3) & 255;
        // Name records are searched from the third record, and +2 skips their type and flag bytes.
        // A miss leaves Integer.MIN_VALUE + 2, which is still negative.
        int intValue = findEntry(byteBuffer, (byte) 1, start, start + 64, limit) + 2;
        if (intValue < 0) {
            this.entryName = "File Name Entry Not Found. Run chkdsk ASAP";
        } else {
            this.entryName = readName(nameLength, intValue, byteBuffer);
        }
        this.attributes2 = byteBuffer.getShort(start + 4);
        // Here length holds the last-modified time, not a size.
        this.length = readTimestamp(start + 12, start + 21, byteBuffer, start + 23);
        this.dataLength = byteBuffer.getLong(start2 + 24);
    }

    public ExFatFileEntry(AbstractFatFile fatFileEntry, String str, ExFatVolume2 exvol2) {
        super(fatFileEntry, Integer.MIN_VALUE, exvol2, System.currentTimeMillis() / 10 * 10);
        this.entryName = str;
        this.attributes2 = (short) 0;
        this.flagged = false;
        this.secondaryCount = (byte) 1;
    }

    /**
     * Splits time j over three places: the DOS time at i, the part the DOS encoding dropped (in 10
     * ms units) at i2, and the default zone's raw offset (in 15-minute units) at i3. For example,
     * a dropped 1,230 ms stores 123, and a raw offset of +1 hour stores 4.
     */
    public static void writeTimestamp(ByteBuffer byteBuffer, long j, int i, int i2, int i3) {
        byteBuffer.position(i);
        FatEntry.putDosTime(byteBuffer, j);
        byteBuffer.put(i2, (byte) ((int) ((j - FatEntry.readDosTime(i, byteBuffer)) / 10)));
        byteBuffer.put(i3, (byte) (TimeZone.getDefault().getRawOffset() / 900000));
    }

    /**
     * Steps through 32-byte records from i2 and returns the first one whose type byte has its low
     * five bits equal to b, so 0 matches 0xC0 stream records and 1 matches 0xC1 name records. Only
     * records below both i + i3 and limit - 31 are checked, so each one lies wholly inside the
     * buffer. No match gives Integer.MIN_VALUE.
     */
    public static int findEntry(ByteBuffer byteBuffer, byte b, int i, int i2, int i3) {
        long end = Math.min((long) i + i3, (long) byteBuffer.limit() - 31);
        while (i2 >= 0 && i2 < end) {
            if ((byteBuffer.get(i2) & 31) == b) {
                return i2;
            }
            i2 += 32;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Reads i UTF-16 characters from offset i2, 15 per record, skipping the next record's two
     * header bytes after each group. For 20 characters, 15 come from i2 and 5 from i2 + 32.
     * Reaching the buffer limit returns a shorter name.
     */
    public static String readName(int i, int i2, ByteBuffer byteBuffer) {
        int i3 = 0;
        StringBuilder stringBuilder = new StringBuilder(i);
        int limit = byteBuffer.limit();
        while (i3 < i && i2 >= 0 && i2 <= limit - 2) {
            int i4 = 0;
            while (i3 < i && i4 < 15 && i2 <= limit - 2) {
                stringBuilder.append(byteBuffer.getChar(i2));
                i2 += 2;
                i3++;
                i4++;
            }
            i2 += 2;
        }
        return stringBuilder.toString();
    }

    /**
     * Reads what writeTimestamp stores: it adds the unsigned 10 ms byte and the signed offset byte
     * times 15 minutes, then subtracts the default zone's raw offset. A stored 4 on a machine at
     * +1 hour therefore adds nothing.
     */
    public static long readTimestamp(int i, int i2, ByteBuffer byteBuffer, int i3) {
        return FatEntry.readDosTime(i, byteBuffer) + ((long) ((byteBuffer.get(i2) & 255) * 10)) + (((long) (byteBuffer.get(i3) * 900000)) - ((long) TimeZone.getDefault().getRawOffset()));
    }

    /**
     * Clears bit 7 of the type byte; for example, 0x85 becomes 0x05.
     */
    @Override
    public final void clearSlot(int i, ByteBuffer byteBuffer) {
        byteBuffer.put(i, (byte) (byteBuffer.get(i) & 127));
    }

    @Override
    public final void flushEntry() {
        this.statusBits = Integer.MIN_VALUE;
        this.cachedLength = 0;
        this.attributes = null;
        this.dataLength = 0;
        this.attributes2 = (short) 0;
        this.secondaryCount = (byte) 1;
        this.flagged = false;
    }

    @Override
    public final void transferTo(FatEntry fatEntry) {
        fatEntry.attributes = this.attributes;
        fatEntry.cachedLength = this.cachedLength;
        fatEntry.length = this.length;
        ExFatFileEntry entry = (ExFatFileEntry) fatEntry;
        entry.dataLength = this.dataLength;
        entry.attributes2 = this.attributes2;
        entry.secondaryCount = this.secondaryCount;
    }

    /**
     * i2 counts the secondary records: one stream record plus one name record per 15 characters.
     * The buffer holds i2 + 1 records, so 20 characters give i2 = 3 and 128 bytes, and an empty
     * name gives i2 = 1 and 64 bytes. The (byte) cast at offset 35 keeps only the low 8 bits of
     * the length.
     */
    @Override
    public final ByteBuffer encodeName(String str) {
        int i;
        int length = str.length();
        int i2 = ((length + 14) / 15) + 1;
        ByteBuffer allocate = SectorDevice.allocateBuffer((i2 + 1) * 32, false);
        allocate.put((byte) -123);
        allocate.put((byte) i2);
        allocate.putShort(this.attributes2);
        allocate.put(32, (byte) -64);
        allocate.put(35, (byte) length);
        allocate.putShort(36, ((ExFatVolume2) this.fileSystem).caseTable.findGlyphIndex(str));
        allocate.position(64);
        int index = 0;
        while (index < length) {
            i = 0;
            allocate.put((byte) -63);
            allocate.put((byte) 0);
            while (index < length && i < 15) {
                allocate.putChar(str.charAt(index));
                index++;
                i++;
            }
        }
        // The creation time comes from inode and is written at offsets 8, 20 and 22.
        writeTimestamp(allocate, this.inode, 8, 20, 22);
        try {
            writeBuffer(allocate, true);
            return allocate;
        } catch (CorruptionException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public final boolean hasAttribute(byte b) {
        return (this.attributes2 & b) == b;
    }

    @Override
    public long getLength() {
        return this.dataLength;
    }

    @Override
    public final boolean isAttributeSet(byte attrSet) {
        return (attrSet & -128) == 0;
    }

    @Override
    public final boolean isDirty() {
        return false;
    }

    /**
     * Uses the same record count as encodeName's buffer; 20 characters give 128 bytes.
     */
    @Override
    public final int nameLength(String str) {
        return ((((str.length() + 14) / 15) + 2) * 32);
    }

    @Override
    public final void setSize(long j) {
        // Only a directory's size is whole clusters.
        if (isDirectory()) {
            // Rounds up to whole blocks: 5000 with 4096-byte blocks becomes 8192, while 0 stays 0.
            long blockSize = (long) this.fileSystem.getBlockSize();
            j = (((j + blockSize) - 1) / blockSize) * blockSize;
        }
        this.dataLength = j;
    }

    @Override
    public final String getName() {
        return this.entryName;
    }

    /**
     * This must be the last change to the buffer, because the checksum at offset 2 covers all
     * other bytes up to capacity. The stream record is searched from offset 32, and preserveLength
     * also rewrites its first-cluster field at +20. Unless bit 28 of statusBits is set, the
     * modified time is first reset to now in 10 ms steps.
     */
    @Override
    public final void writeBuffer(ByteBuffer byteBuffer, boolean preserveLength) throws CorruptionException {
        byteBuffer.putShort(4, this.attributes2);
        int findEntry = findEntry(byteBuffer, (byte) 0, 0, 32, byteBuffer.capacity());
        if (findEntry == Integer.MIN_VALUE) {
            throw new CorruptionException("Stream Extension not found");
        }
        if (preserveLength) {
            byteBuffer.putInt(findEntry + 20, getCachedLength());
        }
        if ((this.statusBits & 268435456) == 0) {
            this.length = (System.currentTimeMillis() / 10) * 10;
        }
        writeTimestamp(byteBuffer, this.length, 12, 21, 23);
        writeTimestamp(byteBuffer, FatEntry.currentDosTime(), 16, 24, 24);
        byteBuffer.put(findEntry + 1, this.secondaryCount);
        long length = getLength();
        byteBuffer.putLong(findEntry + 8, length);
        byteBuffer.putLong(findEntry + 24, length);
        byteBuffer.position(0);
        // set checksum over the entry set, skipping its own two bytes
        int capacity = byteBuffer.capacity();
        int position = byteBuffer.position();
        int end = capacity + position;
        int next = position + 1;
        int checksum = fat.FsUtils.shiftRightWithCarry(byteBuffer.get(position), 0);
        checksum = fat.FsUtils.shiftRightWithCarry(byteBuffer.get(next), checksum);
        for (int i = next + 3; i < end; i++) {
            checksum = fat.FsUtils.shiftRightWithCarry(byteBuffer.get(i), checksum);
        }
        byteBuffer.putShort(2, (short) checksum);
        byteBuffer.position(0);
    }

    /**
     * Only acts on an entry that does not exist yet. Under the parent's lock it sets attribute bit
     * 0x10, loads the allocation bitmap up to lastCluster, and writes one zero-filled block
     * through a FatEntryOutputStream as the directory's content. The lock is released in finally
     * even if a write fails.
     */
    @Override
    public final void mkdir() throws IOException {
        if (!exists()) {
            super.mkdir();
            synchronized (this.fileSystem.acquireLock(this.parent)) {
                try {
                    this.attributes2 |= 16;
                    ExFatVolume exFatVolume = (ExFatVolume) this.fileSystem;
                    exFatVolume.preallocate(exFatVolume.lastCluster);
                    setAttributes(new ExtentList(ClusterRun.EMPTY));
                    FatEntryOutputStream fatEntryOutputStream = new FatEntryOutputStream(exFatVolume, this, this.attributes);
                    fatEntryOutputStream.flushTo(1L);
                    ByteBuffer allocate = ByteBuffer.allocate(this.fileSystem.getBlockSize());
                    ChannelAdapter channelAdapter = new ChannelAdapter(fatEntryOutputStream, OpenMode.WRITE);
                    channelAdapter.write(allocate);
                    channelAdapter.close();
                } finally {
                    this.fileSystem.releaseLock(this.parent);
                }
            }
        }
    }
}
