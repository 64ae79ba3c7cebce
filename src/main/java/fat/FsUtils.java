/*
 * Finds the volumes on a block device and names their file systems. readPartitions reads sector 0
 * through a CachedSectorReader and lets collectPartitions walk the MBR and any extended chain. It
 * then either replaces a lone protective entry with the GPT entries or, when nothing was found,
 * probes sector 0 as one unpartitioned volume. Each candidate start sector goes through
 * detectFatType, which matches boot-sector labels. The other members are byte helpers: hex dumps
 * for FINE logging, slicing, whole reads, integers of 1 to 8 bytes and a 16-bit checksum step.
 */
package fat;

import app.log.LogUtil;
import buffers.RandomAccessSource;
import storage.file.FileSystemType;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;

/**
 * File-system statics moved here from app.util.MediaUtils (partition scan) and app.util2.AppUtils
 * (byte helpers), whose other members are UI code.
 */
public final class FsUtils {

    /**
     * Compared with the first eight bytes of sector 1 to confirm that a GPT header follows a
     * protective entry.
     */
    public static final byte[] gptSignature = new byte[8];
    static {
        gptSignature[0] = 'E';
        gptSignature[1] = 'F';
        gptSignature[2] = 'I';
        gptSignature[3] = ' ';
        gptSignature[4] = 'P';
        gptSignature[5] = 'A';
        gptSignature[6] = 'R';
        gptSignature[7] = 'T';
    }

    public static Partition[] readPartitions(RandomAccessSource device, short sectorSize) throws IOException {
        // Only positive multiples of 512 pass, such as 512 and 4096. 520 fails on the mask and 256
        // on the bound.
        if (sectorSize < 512 || (sectorSize & 511) != 0) {
            throw new IOException("Invalid Sector Size: " + sectorSize);
        }
        // The reader is opened read-only whenever the device is.
        CachedSectorReader reader = new CachedSectorReader(device, sectorSize, device.isReadOnly());
        logHexDump(reader.readSector(0L), LogUtil.encodedPart2);
        ArrayList<Partition> partitions = new ArrayList<>(4);
        collectPartitions(reader, partitions, 0L, null);
        // collectPartitions only adds FatClusterEntry objects, so storing them in an array of that
        // type succeeds and the cast below holds.
        Partition[] array = partitions.toArray(new FatClusterEntry[partitions.size()]);
        int length = array.length;
        short sectorSize2 = reader.sectorSize;
        if (length == 1) {
            FatClusterEntry p = (FatClusterEntry) array[0];
            byte b = p.buffer.get(4);
            // Type 0xEE or 0xEF starting at LBA 1 marks a protective MBR in front of a GPT.
            boolean bl = (b == -18 || b == -17) && p.getStart() == 1L;
            if (bl) {
                // A protective entry whose sector 1 lacks the signature is returned as the single
                // MBR partition.
                ByteBuffer sector1 = reader.readSector(1L);
                byte[] array2 = new byte[8];
                sector1.get(array2);
                if (Arrays.equals(array2, gptSignature)) {
                    // Offset 72 of the GPT header holds the entry-array LBA, followed by the entry
                    // count and the size of each entry.
                    sector1.position(72);
                    long lba = sector1.getLong();
                    int count = sector1.getInt();
                    int size = sector1.getInt();
                    long diskSize = reader.reader.size();
                    long tableBytes = (long) count * size;
                    // The entry size must be at least 128 and a multiple of 128, and the whole
                    // array must lie on the disk. For example, 128 entries of 128 bytes read 16384
                    // bytes.
                    if (count < 0 || size < 128 || (size & 127) != 0 || tableBytes > Integer.MAX_VALUE
                            || lba < 0 || lba > diskSize / sectorSize2
                            || tableBytes > diskSize - lba * sectorSize2) {
                        throw new IOException("Invalid GPT Partition Table");
                    }
                    ByteBuffer gpt = reader.readBytes((int) tableBytes, lba);
                    gpt.order(ByteOrder.LITTLE_ENDIAN);
                    logHexDump(gpt, LogUtil.encodedPart6);
                    ArrayList<Partition> gptParts = new ArrayList<>(4);
                    // Entries are visited at index times size, so a larger entry size skips the
                    // extra bytes of each entry. Nil and TYPE_GUID entries are left out.
                    for (int i = 0; i < count; i++) {
                        gpt.position(i * size);
                        byte[] typeGuid = new byte[16];
                        gpt.get(typeGuid);
                        if (!Arrays.equals(typeGuid, GptPartition.NIL_GUID) && !Arrays.equals(typeGuid, GptPartition.TYPE_GUID)) {
                            // Skips the 16-byte type GUID and the 16-byte unique GUID, leaving
                            // GptPartition at the start LBA.
                            gpt.position((i * size) + 32);
                            GptPartition gp = new GptPartition(sectorSize2, gpt);
                            FileSystemType fileSystemType = detectFatType(reader, gp.getStart());
                            gp.setType(fileSystemType);
                            gptParts.add(gp);
                        }
                    }
                    array = gptParts.toArray(new GptPartition[gptParts.size()]);
                }
            }
        } else {
            // With no valid MBR entry, sector 0 itself is probed; a recognised file system there
            // becomes one volume covering size / sectorSize sectors. Two or more MBR partitions
            // are returned as found.
            if (array.length == 0) {
                FileSystemType fileSystemType2 = detectFatType(reader, 0L);
                if (fileSystemType2 != FileSystemType.UNKNOWN) {
                    FatFixedEntry fatFixedEntry = new FatFixedEntry(sectorSize, reader.reader.size() / sectorSize2, fileSystemType2);
                    array = new FatFixedEntry[]{fatFixedEntry};
                }
            }
        }
        return array;
    }

    public static void collectPartitions(CachedSectorReader reader, ArrayList<Partition> list, long mbrLBA, FatClusterEntry parent) throws IOException {
        ByteBuffer sector0Buf = reader.readSector(mbrLBA);
        // The two bytes at offset 510 must equal the boot-record signature value; otherwise no
        // entry is read.
        short sig = sector0Buf.getShort(510);
        boolean isMbr = (sig == -21931);
        if (isMbr) {
            // Four 16-byte entries start at offset 446. Each pass narrows the limit to one entry,
            // slices it, then moves the position on by 16.
            sector0Buf.position(446);
            for (int partIndex = 0; partIndex < 4; partIndex++) {
                sector0Buf.limit(sector0Buf.position() + 16);
                ByteBuffer partBuf = sector0Buf.slice();
                partBuf.order(ByteOrder.LITTLE_ENDIAN);
                FatClusterEntry entry = new FatClusterEntry(reader.sectorSize, reader.reader.size() / reader.sectorSize, partBuf, mbrLBA, parent);
                // 0xEE or 0xEF at LBA 1 in the first slot: GPT protective entry.
                boolean bl = (partIndex == 0 && (partBuf.get(4) == (byte) 0xEE || partBuf.get(4) == (byte) 0xEF) && entry.getStart() == 1L);
                // The protective entry is kept alone, and the remaining slots are not read.
                if (bl) {
                    list.add(entry);
                    break;
                }
                long length = entry.getLength();
                boolean hasType = partBuf.get(4) != 0;
                // The first byte must be 0x00 or 0x80, since only the top bit may be set.
                boolean validBootRecord = (partBuf.get(0) & (byte) 0x7F) == 0;
                long valid = reader.reader.size() / (long) reader.sectorSize;
                // The length and the end may exceed the device's sector count by up to 134 sectors
                // and still pass.
                boolean fits = length < valid + 134L;
                boolean sectorInside = (entry.getStart() + length) <= valid + 134L;
                // Valid if has type, valid boot record, positive length, and fits within disk.
                boolean isValid = hasType && validBootRecord && length > 0 && fits && sectorInside;
                if (isValid) {
                    // Types 5 and 15 lead to an extended boot record, whose sector is scanned by
                    // this same method. Every nested entry gets the outermost extended entry as
                    // its parent.
                    boolean isExtended = (partBuf.get(4) == 5 || partBuf.get(4) == 15);
                    if (isExtended) {
                        long newLba = entry.getStart();
                        logHexDump(reader.readSector(newLba), LogUtil.encodedPart5);
                        collectPartitions(reader, list, newLba, parent != null ? parent : entry);
                    } else {
                        FileSystemType fileSystemType = detectFatType(reader, entry.getStart());
                        entry.detectFatType(fileSystemType);
                        list.add(entry);
                    }
                }
                sector0Buf.position(sector0Buf.position() + 16);
            }
        }
        // The list is shared across the recursion, so this throws only when nothing at all has
        // been found yet and the first two bytes of this sector match that value.
        if (list.isEmpty() && sector0Buf.getShort(0) == 21061) {
            throw new UnsupportedApplePartitionException();
        }
    }

    public static void logHexDump(ByteBuffer buffer, byte[] level) {
        if (LogUtil.isLoggable(Level.FINE)) {
            // Dumps at most 512 bytes, 16 to a line; a partial last line is dropped, so 40 bytes
            // print as two lines. Indices count from 0, not from the buffer's position.
            int limit = Math.min(512, buffer.remaining());
            final int lineSize = 16;
            StringBuilder sb = new StringBuilder(limit * 3);
            for (int line = 0; line < limit / lineSize; line++) {
                for (int col = 0; col < lineSize; col++) {
                    if (col > 0)
                        sb.append(' ');
                    int b = buffer.get(line * lineSize + col) & 0xFF;
                    // Pads single digits, so 0x0A prints as 0a.
                    if (b < 16)
                        sb.append('0');
                    sb.append(Integer.toHexString(b));
                }
                sb.append('\n');
            }
            LogUtil.logBytes(Level.FINE, level, sb.toString());
        }
    }

    public static FileSystemType detectFatType(CachedSectorReader reader, long start) throws IOException {
        ByteBuffer bootSector = reader.readSector(start);
        logHexDump(bootSector, LogUtil.encodedPart13);
        byte[] label = FileSystemLabels.fat12Label;
        // The byte order is switched to little-endian for the reads and restored before returning.
        ByteOrder origin = bootSector.order();
        if (origin != ByteOrder.LITTLE_ENDIAN) {
            bootSector.order(ByteOrder.LITTLE_ENDIAN);
        }
        FileSystemType fileSystemType = FileSystemType.UNKNOWN;
        // The FAT32 label sits at offset 82; the FAT12 and FAT16 labels sit at 54.
        int offset = 82;
        byte[] labe2 = new byte[8];
        bootSector.position(offset);
        bootSector.get(labe2);
        if (Arrays.equals(labe2, FileSystemLabels.fat32Label)) {
            fileSystemType = FileSystemType.FAT32;
        } else {
            offset = 54;
            bootSector.position(offset);
            bootSector.get(labe2);
            if (Arrays.equals(labe2, FileSystemLabels.fat12Label)) {
                fileSystemType = FileSystemType.FAT12;
            } else if (Arrays.equals(labe2, FileSystemLabels.fat16Label)) {
                fileSystemType = FileSystemType.FAT16;
            }
        }
        if (fileSystemType != FileSystemType.UNKNOWN) {
            // A label alone is not enough. The 16-bit value at 22, or the 32-bit value at 36 when
            // that is zero, must be positive, and the byte at 66 for FAT32 or at 38 otherwise must
            // be 0x29.
            int i = bootSector.getShort(22) & 65535;
            int maxSize = i;
            if (maxSize == 0) {
                maxSize = bootSector.getInt(36);
            }
            byte b = fileSystemType == FileSystemType.FAT32 ? bootSector.get(66) : bootSector.get(38);
            byte bootSig = b;
            if (maxSize <= 0 || bootSig != 0x29) {
                fileSystemType = FileSystemType.UNKNOWN;
            }
        }
        if (fileSystemType == FileSystemType.UNKNOWN) {
            // exFAT and NTFS are recognised by the eight bytes at offset 3.
            int offset2 = 3;
            bootSector.position(offset2);
            bootSector.get(labe2);
            if (Arrays.equals(labe2, FileSystemLabels.exfatLabel)) {
                fileSystemType = FileSystemType.EXFAT;
            } else if (Arrays.equals(labe2, FileSystemLabels.ntfsLabel)) {
                fileSystemType = FileSystemType.NTFS;
            }
        }
        if (origin != ByteOrder.LITTLE_ENDIAN) {
            bootSector.order(origin);
        }
        if (fileSystemType == FileSystemType.UNKNOWN) {
            // As a last probe, reads 1536 bytes from the start; the two bytes at 1080 mark an
            // ext-family volume.
            ByteBuffer secondBlock = reader.readBytes(1536, start);
            if (secondBlock.getShort(1080) == -4269) {
                return FileSystemType.EXTX;
            }
        }
        return fileSystemType;
    }

    /**
     * Returns a slice of {@code buffer} holding the next {@code length} bytes, in the same byte
     * order. The position and limit of {@code buffer} are left unchanged.
     */
    public static ByteBuffer sliceBuffer(int length, ByteBuffer buffer) {
        int originalLimit = buffer.limit();
        buffer.limit(buffer.position() + length);
        // The slice starts at the current position. Its own order would default to big-endian, so
        // the source order is copied onto it.
        ByteBuffer slice = buffer.slice();
        buffer.limit(originalLimit);
        slice.order(buffer.order());
        return slice;
    }

    /**
     * Makes one read call, so a short read throws instead of retrying. The channel is closed on
     * every path, success included.
     */
    public static byte[] readFully(FileChannel channel, int n) throws IOException {
        byte[] data;
        try {
            data = new byte[n];
            ByteBuffer buffer = ByteBuffer.wrap(data);
            // An n of 0 returns an empty array. A channel already at its end reads -1 and leaves
            // the position at 0, so it throws.
            channel.read(buffer);
            if (buffer.position() != n) {
                throw new IOException("BufferUnderrun");
            }
        } finally {
            channel.close();
        }
        return data;
    }

    /**
     * Reads an n-byte integer in the buffer's current byte order. For 3, 5, 6 and 7 bytes the
     * first bytes form the masked low part and the last, highest part is sign-extended, so the
     * result is signed at width n. With little-endian bytes 01 02 FF and n = 3 this gives -65023.
     * Any n outside 1..8 returns 0 and consumes nothing.
     */
    public static long readBytesAsLong(int n, ByteBuffer data) {
        long value = 0;
        switch(n) {
            case 1: value = data.get(); break;
            case 2: value = data.getShort(); break;
            case 3: value = data.getShort() & 0xFFFF;
                value |= (long)data.get() << 16; break;
            case 4: value = data.getInt(); break;
            case 5: value = data.getInt() & 0xFFFFFFFFL;
                value |= (long)data.get() << 32; break;
            case 6: value = data.getInt() & 0xFFFFFFFFL;
                value |= (long)data.getShort() << 32; break;
            case 7: value = data.getInt() & 0xFFFFFFFFL;
                // The middle short is masked as well, so only the last byte carries the sign into
                // bits 48 to 63.
                value |= (long)(data.getShort() & 0xFFFF) << 32;
                value |= (long)data.get() << 48; break;
            case 8: value = data.getLong(); break;
        }
        return value;
    }

    /**
     * One step of the BSD checksum: rotate the 16-bit sum right by one, add the unsigned byte and
     * keep 16 bits. With value 3 and byte 0xFF, 3 rotates to 0x8001, and adding 0xFF gives 0x8100.
     */
    public static int shiftRightWithCarry(byte b, int value)
    {
        value = (value & 1) == 1 ? ((value >>> 1) | 0x8000) : (value >>> 1);
        return 0xFFFF & (value + (b & 0xff));
    }

}
