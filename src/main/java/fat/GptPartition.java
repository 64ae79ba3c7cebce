package fat;

import storage.file.FileSystemType;

import java.nio.ByteBuffer;

/**
 * A partition entry read from a GPT partition table.
 */
public final class GptPartition implements Partition {

    public static final byte[] NIL_GUID = new byte[16];
    public FileSystemType type;
    public final int sectorSize;
    public final long start, length;

    public static final byte TYPE_GUID[] = new byte[] {
            0x16, (byte)0xE3, (byte)0xC9, (byte)0xE3, 0x5C, 0x0B,
            (byte)0xB8, 0x4D, (byte)0x81, 0x7D, (byte)0xF9, 0x2D, (byte)0xF0, 0x02, 0x15, (byte)0xAE
    };


    /**
     *
     * @param sectorSize The drive's sector size in bytes.
     * @param bb Buffer positioned at the entry's first LBA.
     */
    public GptPartition(int sectorSize, ByteBuffer bb) {
        // Type stays UNKNOWN until setType is called.
        type = FileSystemType.UNKNOWN;
        this.sectorSize = sectorSize;
        start = bb.getLong();
        // The end LBA is inclusive, so a partition from 2048 to 4095 has length 2048.
        final long endIndex = bb.getLong();
        // Skips 8 bytes after the end LBA.
        bb.getLong(); // skipped

        this.length = endIndex - start + 1;
    }

    @Override
    public FileSystemType getType() {
        return type;
    }

    @Override
    public long getLength() {
        return length;
    }

    @Override
    public String getLabel() {
        return "G";
    }

    @Override
    public long getStart() {
        return start;
    }

    @Override
    public int getSectorSize() {
        return sectorSize;
    }


    public void setType(FileSystemType fs) {
        this.type = fs;
    }
}
