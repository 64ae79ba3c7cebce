/*
 * Opens an NTFS volume on a sector device and provides its records, channels and cluster
 * allocation. sync must run first: it reads the boot sector, loads record 0 straight from
 * mftOffset, builds mftData over $MFT's runs and reads further records through it. readRecord
 * keeps parsed records in a weak cache by number, and newRecord and freeRecord keep $MFT's own
 * bitmap in step. Cluster use is held in the bitmap buffer, which markRuns changes and flushBitmap
 * writes back for the dirty byte range only, while the allocator works on its own copy.
 */
package ntfs;

import buffers.ChannelAdapter;
import buffers.ClusterSource;
import buffers.ConstrainedClusterRunSource;
import buffers.SectorDevice;
import collation.UpcaseTable;
import fat.AbstractFatFile;
import fat.ClusterRun;
import fat.CorruptionException;
import fat.ExtentSource;
import fat.OpenMode;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import lombok.SneakyThrows;
import buffers.RandomAccessSource;
import storage.file.FileNode;
import storage.file.FileSystemType;

/**
 * NTFS volume: the boot sector, MFT records with their update sequence fixups, $UpCase, $Bitmap
 * and the cluster allocator, and the channels over attribute data.
 */
public final class Volume extends SectorDevice implements IoContext {

    public static final Charset NAME_CHARSET = StandardCharsets.UTF_16LE;

    public final Object writeLock = new Object();
    /**
     * The number of bytes per MFT record, taken from the boot sector byte at 64 and decoded by
     * sizeOf.
     */
    public int recordSize;
    /**
     * The number of bytes per index block, taken from the byte at 68 by the same rule; sync gives
     * both fields the same value.
     */
    public int indexRecordSize;
    public int indexBufferSize;
    /** Room for attributes in a record: all but the header and the end marker. */
    public int attributeSpace;
    /** Records that $MFTMirr copies. */
    public int mirrorRecords;
    /**
     * The number of clusters on the volume, computed in sync from the sector count.
     */
    public long totalClusters;
    /** Where $MFT starts; its extension records are read from there until mftData is known. */
    public long mftOffset;
    /** The data of $MFT, and the channel records are read and written through. */
    public RootDirectory mftData;
    public FileChannel channel;
    public UpcaseTable upcase;
    public UpcaseTable upcaseTable;
    public ClusterAllocator clusterAllocator;
    public ClusterAllocator clusterMap;
    /** $Bitmap as on disk, with the byte range not yet written back. */
    public ByteBuffer bitmap;
    public ConstrainedClusterRunSource bitmapSource;
    /**
     * The dirty byte range of bitmap, from dirtyStart up to but not including dirtyEnd; MAX_VALUE
     * and 0 mean there is nothing to write.
     */
    public int dirtyStart = Integer.MAX_VALUE;
    public int dirtyEnd;
    public NtfsRoot root;
    /**
     * The values are weak, so a record leaves the cache once nothing else holds it and is loaded
     * again by the next readRecord. The keys are record numbers without the sequence.
     */
    public final HashMap<Long, WeakReference<FileRecord>> records = new HashMap<>();

    public Volume(long offset, int sectorSize, RandomAccessSource device, boolean readOnly) {
        super(sectorSize, offset, device);
        isReadOnly = readOnly;
    }

    /** A UTF-16 name of length units at offset, or null when the length is 0. */
    public static String readName(int length, int offset, ByteBuffer buffer) {
        // The length is taken as an unsigned byte, so -1 reads as 255 units.
        length &= 0xff;
        if (length == 0) {
            return null;
        }
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = buffer.getChar(offset + 2 * i);
        }
        return new String(chars);
    }

    /** The record number of a file reference, without its sequence number. */
    public static long recordIndex(long reference) {
        // Keeps the low 48 bits: 0x0003000000000005 gives record 5.
        return reference & 0xFFFFFFFFFFFFL;
    }

    public static long toFileId(long reference) {
        return recordIndex(reference);
    }

    /**
     * Before a write: the last two bytes of each 512-byte stride go into the update sequence
     * array and are replaced by the next sequence number.
     */
    public static void applyFixups(ByteBuffer buffer) {
        // The array's offset is at 4 and its entry count at 6. The first entry is the sequence
        // number, so a count of 3 fixes the strides ending at 510 and 1022.
        int array = buffer.getShort(4) & 0xffff, count = buffer.getShort(6) & 0xffff;
        short number = (short) (buffer.getShort(array) + 1);
        // On wrap the number skips 0 and -1: 0xFFFE becomes 0xFFFF, which is -1, and is replaced
        // by 1.
        if (number == 0 || number == -1) {
            number = 1;
        }
        buffer.putShort(array, number);
        for (int i = 1; i < count; i++) {
            int end = i * 512 - 2;
            buffer.putShort(array + 2 * i, buffer.getShort(end));
            buffer.putShort(end, number);
        }
    }

    /** After a read: checks each stride's sequence number and puts the saved bytes back. */
    public static void removeFixups(ByteBuffer buffer) throws CorruptionException {
        int array = buffer.getShort(4) & 0xffff, count = buffer.getShort(6) & 0xffff;
        short number = buffer.getShort(array);
        for (int i = 1; i < count; i++) {
            int end = i * 512 - 2;
            // A stride whose last two bytes differ from the array's number throws; the strides
            // before it have already been restored by then.
            if (buffer.getShort(end) != number) {
                throw new CorruptionException("Update sequence mismatch at 0x" + Integer.toHexString(end));
            }
            buffer.putShort(end, buffer.getShort(array + 2 * i));
        }
    }

    public boolean isDirect() {
        return usesLongNames();
    }

    private int sizeOf(byte clusters) {
        // A negative value gives 2 to the power of its negation in bytes, so -10 gives 1024; a
        // positive value counts clusters, so 1 gives blockSize. blockSize must already be set.
        return clusters < 0 ? 1 << -clusters : clusters * blockSize;
    }

    /** Reads the boot sector, $MFT, $MFTMirr's size, $UpCase and the label. */
    @Override
    public void sync() throws IOException {
        // While mftData is null, loadRecord reads record 0 straight from mftOffset.
        mftData = null;
        ByteBuffer boot = allocateBuffer(sectorSize, false);
        // The volume starts at totalLength on the device, and the offsets read below are added to
        // it.
        backingSource.read(boot, totalLength);
        if (boot.getLong(3) != 0x202020205346544EL) {
            throw new CorruptionException("Missing NTFS signature");
        }
        int bytesPerSector = boot.getShort(11) & 0xffff;
        int sectorsPerCluster = boot.get(13) & 0xff;
        if (sectorsPerCluster > 0x80) {
            // A count above 0x80 is a negative exponent: 0xF4 gives 1 << 12 sectors.
            sectorsPerCluster = 1 << (256 - sectorsPerCluster);
        }
        blockSize = bytesPerSector * sectorsPerCluster;
        // bytesPerSector must be at least 256, and the cluster size must be a positive power of
        // two: 512 times 8 gives 4096, which passes.
        if (bytesPerSector < 256 || blockSize <= 0 || Integer.bitCount(blockSize) != 1) {
            throw new CorruptionException("Invalid cluster size: " + blockSize);
        }
        // getSize() is the volume's id: the serial number at 72
        volumeSize = boot.getLong(72);
        // The sector count at 40, times the sector size, over the cluster size: 1,000,000 sectors
        // of 512 bytes with 4096-byte clusters give 125,000.
        totalClusters = boot.getLong(40) * bytesPerSector / blockSize;
        recordSize = sizeOf(boot.get(64));
        indexRecordSize = indexBufferSize = sizeOf(boot.get(68));
        attributeSpace = recordSize - FileRecord.alignedLength(recordSize) - 8;

        mftOffset = totalLength + boot.getLong(48) * blockSize;
        FileRecord mft = loadRecord(0);
        records.put(0L, new WeakReference<>(mft));
        // Built from record 0's data fragments; from here on loadRecord goes through these runs,
        // so records beyond the first run can be found.
        mftData = new RootDirectory(this, mft, Attribute.DATA, CompositeDataStream.merge(mft.findAllNamedAttributes(Attribute.DATA, null, this)));
        channel = new ChannelAdapter(mftData, isReadOnly ? OpenMode.READ : OpenMode.WRITE);

        // The data size of $MFTMirr over the record size: 4096 over 1024 gives 4.
        mirrorRecords = (int) (readRecord(1).getDataSize(this) / recordSize);
        FileRecord upcaseRecord = readRecord(10);
        FileChannel data = openChannel(upcaseRecord.findAllNamedAttributes(Attribute.DATA, null, this));
        ByteBuffer table = allocateBuffer((int) data.size(), false);
        // Reads until the table is full or a read returns nothing; flip then keeps only the bytes
        // that arrived.
        while (table.hasRemaining() && data.read(table) > 0) {
        }
        data.close();
        table.flip();
        upcase = upcaseTable = new UpcaseTable(table);
        Attribute name = readRecord(3).findAttribute(Attribute.VOLUME_NAME);
        label = name == null ? null : name.toString();
        root = null;
    }

    private FileRecord parseRecord(long index, ByteBuffer buffer) throws IOException {
        // A record without the expected signature is treated as corrupt; otherwise the fixups are
        // undone before parsing, so FileRecord.load sees the real bytes.
        if (buffer.getInt(0) != 0x454C4946) {
            throw new CorruptionException("Invalid MFT record 0x" + Long.toHexString(index));
        }
        removeFixups(buffer);
        return FileRecord.load(index, buffer, true);
    }

    /** The record, from memory while it is in use elsewhere. */
    public FileRecord readRecord(long reference) {
        Long index = recordIndex(reference);
        // The lookup and the load happen under one lock, so two callers cannot load the same
        // record into two objects.
        synchronized (records) {
            WeakReference<FileRecord> cached = records.get(index);
            FileRecord record = cached == null ? null : cached.get();
            if (record == null) {
                record = loadRecord(index);
                records.put(index, new WeakReference<>(record));
            }
            return record;
        }
    }

    @SneakyThrows
    public FileRecord loadRecord(long reference) {
        long index = recordIndex(reference);
        ByteBuffer buffer = allocateBuffer(recordSize, isDirect());
        if (mftData == null) {
            // Before mftData exists, records are assumed to lie contiguously from mftOffset.
            backingSource.read(buffer, mftOffset + index * recordSize);
        } else {
            transfer(mftData, buffer, index * recordSize, false);
        }
        // transfer moved the position to the end; clear sets it back so that the whole record is
        // parsed.
        buffer.clear();
        return parseRecord(index, buffer);
    }

    /**
     * Reads or writes a stream's bytes at pos, run by run, straight to the device.
     */
    @SneakyThrows
    public void transfer(ClusterSource source, ByteBuffer buffer, long pos, boolean write) {
        while (buffer.hasRemaining()) {
            // The source is moved to pos and reports how many bytes lie contiguously from there;
            // its getPosition then supplies the device offset used below.
            int run = source.setPosition2(pos);
            if (run <= 0) {
                throw new IOException("Position beyond stream: " + pos);
            }
            ByteBuffer part = buffer.duplicate();
            // Each device call stays inside one run: with 3000 bytes left in the run and 8192
            // wanted, 3000 bytes move, and the loop continues at pos + 3000.
            part.limit(part.position() + Math.min(run, buffer.remaining()));
            int count = part.remaining();
            if (write) {
                backingSource.writeTo(part, source.getPosition(), OpenMode.WRITE);
            } else {
                backingSource.read(part, source.getPosition());
            }
            buffer.position(buffer.position() + count);
            pos += count;
        }
    }

    /**
     * Takes the first free MFT record from 24 on, growing $MFT's bitmap and data when all are
     * used, and returns it empty and in use.
     */
    @SneakyThrows
    public synchronized FileRecord newRecord(boolean directory) {
        FileRecord mft = readRecord(0);
        long index;
        NtfsResidentAttribute bits = openAttribute(mft, Attribute.BITMAP, true);
        try {
            long length = bits.length();
            ByteBuffer data = allocateBuffer((int) length, false);
            transfer(bits, data, 0, false);
            index = 24;
            // Bit index & 7 of byte index >> 3 is tested: with byte 3 at 0xFF and byte 4 at 0x07,
            // the first clear bit is 35.
            while (index < length * 8 && (data.get((int) (index >> 3)) & (1 << (index & 7))) != 0) {
                index++;
            }
            int at = (int) (index >> 3);
            ByteBuffer update;
            // When every bit is set, the bitmap grows to the multiple of 8 bytes above at, so an
            // at of 16 grows it to 24, and the new bytes are written with only the new record's
            // bit set.
            if (at >= length) {
                long grown = (at + 8) & ~7L;
                bits.flushTo(grown);
                bits.extend(grown);
                update = allocateBuffer((int) (grown - length), false);
                update.put(at - (int) length, (byte) (1 << (index & 7)));
                transfer(bits, update, length, true);
            } else {
                update = allocateBuffer(1, false);
                update.put(0, (byte) (data.get(at) | 1 << (index & 7)));
                transfer(bits, update, at, true);
            }
        } finally {
            bits.close();
        }

        int sequence = 1;
        long end = (index + 1) * recordSize;
        // The record can lie beyond $MFT's data, which then grows to cover it.
        boolean grow = end > mftData.length();
        if (grow) {
            mftData.flushTo(end);
            mftData.extend(end);
        } else {
            // The first 24 bytes of the old slot are read to get the sequence at 16. That offset
            // comes before the first fixup stride ends at 510, so the bytes read without removing
            // fixups still give it correctly.
            ByteBuffer old = allocateBuffer(8 + 16, false);
            transfer(mftData, old, index * recordSize, false);
            // freeRecord already moved the sequence number on
            if (old.getInt(0) == 0x454C4946) {
                sequence = old.getShort(16) & 0xffff;
            }
        }
        ByteBuffer buffer = FileRecord.allocateRecord(recordSize, isDirect());
        buffer.putShort(16, (short) (sequence == 0 ? 1 : sequence));
        // The flags at 22 are 3 for a directory and 1 otherwise, and the record number goes at 44.
        buffer.putShort(22, (short) (directory ? 3 : 1));
        buffer.putInt(44, (int) index);
        FileRecord record = FileRecord.load(index, buffer, true);
        if (grow) {
            // A record beyond the old end is written at once and $MFT is flushed, so the newly
            // grown space holds a valid record.
            record.writeRecord(buffer, this);
            mftData.flush();
        }
        record.markDirty((byte) 2);
        synchronized (records) {
            records.put(index, new WeakReference<>(record));
        }
        return record;
    }

    /**
     * Makes the record of a new file or folder in its parent's index and sets its number.
     */
    public void createRecord(NtfsFile file, boolean directory) throws IOException {
        IndexedFile dir = file.getParentDirectory();
        FileRecord record;
        // The lock order is the parent directory first, then the new record; both saves happen
        // before the parent's lock is released.
        synchronized (dir) {
            record = newRecord(directory);
            synchronized (record) {
                long now = System.currentTimeMillis();
                ResidentAttribute info = ResidentAttribute.create(Attribute.STANDARD_INFORMATION, null, record.allocateAttributeId(), 48);
                record.addAttribute(info);
                StandardInformation times = new StandardInformation(info);
                for (int offset = 0; offset < 32; offset += 8) {
                    times.writeTimestamp(offset, now);
                }
                int flags = directory ? 0x10000000 : 0x20;
                // The standard information keeps only flag 0x20, so a directory gets 0 there and a
                // file gets 0x20; the file name and the file object keep the full flags.
                info.buffer.putInt(info.getHeaderSize() + 32, flags & 0x20);
                FileNameKey key = record.addFileName(dir.recordNumber, file.fileName, flags, now, 0);
                short id = record.allocateAttributeId();
                // A directory gets an index root sized from indexRecordSize, and a file gets an
                // empty resident data attribute.
                record.addAttribute(directory ? IndexRoot.create(indexRecordSize, blockSize, id)
                        : ResidentAttribute.create(Attribute.DATA, null, id, 0));
                record.buffer.putShort(18, (short) 1);
                // The record is saved before its name goes into the parent's index, so the index
                // entry never names an unsaved record.
                record.saveIfDirty(this);
                dir.addEntry(key, record.recordNumber, this);
                file.fileFlags = flags;
            }
            dir.saveIfDirty(this);
        }
        file.recordNumber = record.recordNumber;
        cacheChild(file);
    }

    /** Deletes the record and its extension records and frees their numbers. */
    @SneakyThrows
    public synchronized void freeRecord(FileRecord record) {
        // The sequence moves on at once, skipping 0, so that newRecord starts from the new number
        // when it reuses this slot.
        short sequence = (short) (record.buffer.getShort(16) + 1);
        record.buffer.putShort(16, sequence == 0 ? 1 : sequence);
        ArrayList freed = new ArrayList(2);
        // delete collects the numbers to free: this record's own and those of its extension
        // records.
        record.delete(freed, this);
        NtfsResidentAttribute bits = openAttribute(readRecord(0), Attribute.BITMAP, true);
        try {
            ByteBuffer value = allocateBuffer(1, false);
            for (Object number : freed) {
                long index = recordIndex((Long) number);
                value.clear();
                // One byte is changed per number: record 35 clears bit 3 of byte 4. value is
                // cleared before each transfer because transfer advances its position.
                transfer(bits, value, index >> 3, false);
                value.put(0, (byte) (value.get(0) & ~(1 << (index & 7))));
                value.clear();
                transfer(bits, value, index >> 3, true);
                synchronized (records) {
                    // The record is dropped from the cache so that a later readRecord does not
                    // return the freed object.
                    records.remove(index);
                }
            }
        } finally {
            bits.close();
        }
    }

    /** A stream over the unnamed attribute of the type; with save, flushing also saves the record. */
    public NtfsResidentAttribute openAttribute(FileRecord record, int type, boolean save) {
        ExtentSource data = CompositeDataStream.merge(record.findAllNamedAttributes(type, null, this));
        return save ? new RootDirectory(this, record, type, data) : new NtfsResidentAttribute(this, record, type, null, data);
    }

    /** A read channel over the data of the attribute fragments. */
    public FileChannel openChannel(List attributes) {
        ExtentSource data = CompositeDataStream.merge(attributes);
        return new ChannelAdapter(new ConstrainedClusterRunSource(this, totalLength, data.getExtents(), data.getTotalLength()), OpenMode.READ);
    }

    /** Loads $Bitmap and the allocator made from it, once. */
    public synchronized void loadBitmap() {
        if (bitmap == null) {
            ExtentSource data = CompositeDataStream.merge(readRecord(6).findAllNamedAttributes(Attribute.DATA, null, this));
            bitmapSource = new ConstrainedClusterRunSource(this, totalLength, data.getExtents(), data.getTotalLength());
            ByteBuffer bytes = allocateBuffer((int) bitmapSource.length(), false);
            transfer(bitmapSource, bytes, 0, false);
            bytes.clear();
            bitmap = bytes;
            // BitSet.valueOf copies the bytes, so the allocator's map and bitmap change
            // separately: allocation marks only the allocator, and markRuns marks only bitmap.
            clusterAllocator = clusterMap = new ClusterAllocator(BitSet.valueOf(bytes), (int) totalClusters);
        }
    }

    /** Readies the allocator for a change; refused on a read-only volume. */
    @SneakyThrows
    public void beginUpdate() {
        if (isReadOnly) {
            throw new IOException("Read Only");
        }
        loadBitmap();
    }

    /** Sets or clears the runs' clusters in $Bitmap in memory; flushBitmap writes them. */
    public synchronized void markRuns(List runs, boolean used) {
        beginUpdate();
        for (Object item : runs) {
            ClusterRun run = (ClusterRun) item;
            // Each cluster sets or clears bit cluster & 7 of byte cluster >> 3 and widens the
            // dirty range: a run of 12 clusters from cluster 10 touches bytes 1 and 2, giving a
            // range from 1 to 3.
            for (long cluster = run.getStart(); cluster < run.getEnd(); cluster++) {
                int at = (int) (cluster >> 3);
                int bit = 1 << (cluster & 7);
                bitmap.put(at, (byte) (used ? bitmap.get(at) | bit : bitmap.get(at) & ~bit));
                dirtyStart = Math.min(dirtyStart, at);
                dirtyEnd = Math.max(dirtyEnd, at + 1);
            }
        }
    }

    public synchronized void flushBitmap() {
        // Only the dirty bytes are written, at their own offset in $Bitmap; the range is reset
        // even when it was empty.
        if (dirtyStart < dirtyEnd) {
            ByteBuffer part = bitmap.duplicate();
            part.limit(dirtyEnd).position(dirtyStart);
            transfer(bitmapSource, part, dirtyStart, true);
        }
        dirtyStart = Integer.MAX_VALUE;
        dirtyEnd = 0;
    }

    public void applyRuns(List runs, boolean used) {
        markRuns(runs, used);
        flushBitmap();
    }

    @Override
    public FileNode getRoot() {
        if (root == null) {
            root = new NtfsRoot(this, 5);
        }
        return root;
    }

    @Override
    public AbstractFatFile[] readChildren(AbstractFatFile parent) {
        FileRecord record = ((NtfsFile) parent).getRecord();
        ArrayList<NtfsFile> children = new ArrayList<>();
        // Only an indexed record has children; any other record gives an empty array.
        if (record instanceof IndexedFile) {
            synchronized (record) {
                try (AttributeEnumerator entries = new AttributeEnumerator(((IndexedFile) record).getIndex(this), this)) {
                    for (NtfsRecord next = entries.call(); next != null; next = entries.call()) {
                        if (next.hasFlag(2)) {
                            continue;
                        }
                        FileEntry entry = (FileEntry) next;
                        FileNameKey key = entry.key();
                        // metafiles and the root's own entry, and the DOS twin of a long name
                        if (recordIndex(entry.fileReference()) < 16 || ((ByteBuffer) key.buffer).get(key.offset + 65) == 2) {
                            continue;
                        }
                        children.add(new NtfsFile(key, entry.fileReference(), parent, this));
                    }
                }
            }
        }
        return children.toArray(new NtfsFile[0]);
    }

    @Override
    public AbstractFatFile createChild(AbstractFatFile parent, String name) {
        // The record number stays -1 until createRecord sets the real one.
        return new NtfsFile(name, -1L, parent, 0, this);
    }

    /**
     * Reads go through the data runs, or the record for resident data; writes go through a
     * stream that updates the record and the directory entries when it is closed.
     */
    @Override
    @SneakyThrows
    public FileChannel checkChannelAccess(AbstractFatFile node, OpenMode mode) {
        super.checkChannelAccess(node, mode);
        NtfsFile file = (NtfsFile) node;
        if (mode == OpenMode.READ) {
            ExtentSource data = CompositeDataStream.merge(file.getRecord().findAllNamedAttributes(Attribute.DATA, null, this));
            // Resident data is read from the record's own copy, and other data from its runs on
            // the device.
            ClusterSource source = data instanceof ResidentAttribute
                    ? new ResidentSource(((ResidentAttribute) data).getData(), blockSize)
                    : new ConstrainedClusterRunSource(this, totalLength, data.getExtents(), data.getTotalLength());
            return new ChannelAdapter(source, mode);
        }
        // A file opened for writing gets its record first if it has none yet.
        if (!file.exists()) {
            createRecord(file, false);
        }
        FileRecord record = file.getRecord();
        ExtentSource data = CompositeDataStream.merge(record.findAllNamedAttributes(Attribute.DATA, null, this));
        ChannelAdapter channel = new ChannelAdapter(new FileSyncTask(this, file, record, data), mode);
        trackChannel(channel);
        return channel;
    }

    /** Free bytes. */
    @Override
    public long getFreeSpace() {
        loadBitmap();
        BitSet used = BitSet.valueOf(bitmap.duplicate());
        // Only set bits among the first totalClusters bits are counted: 125,000 clusters with
        // 25,000 in use at 4096 bytes each give 409,600,000.
        return (totalClusters - used.get(0, (int) totalClusters).cardinality()) * blockSize;
    }

    /** Capacity in bytes. */
    @Override
    public long getTotalSpace() {
        return totalClusters * blockSize;
    }

    @Override
    public FileSystemType getVolume() {
        return FileSystemType.NTFS;
    }

    /** Names are matched without regard to case. */
    @Override
    public boolean isOpen() {
        return false;
    }

    @Override
    public boolean isReadOnly() {
        return isReadOnly;
    }

    @Override
    public IOException getError() {
        // Pending bitmap bytes are written and the root is dropped before the base class gives its
        // answer.
        if (bitmap != null) {
            flushBitmap();
        }
        root = null;
        return super.getError();
    }
}
