/*
 * Partition entry read from a buffer of entry bytes. The type byte is at offset 4, a 32-bit start
 * at 8 and a 32-bit length at 12, and the two 32-bit values are read as unsigned. The start is
 * added to this entry's own sector offset, or to the parent's start for some types.
 */
package fat;

import java.nio.ByteBuffer;
import storage.file.FileSystemType;

public final class FatClusterEntry implements Partition {
    public final ByteBuffer buffer;
    public FileSystemType fatType;
    public final int sectorSize;
    public final long offset;

    public final FatClusterEntry parent;

    public final void detectFatType(FileSystemType fileSystemType) {
        if (fileSystemType != FileSystemType.UNKNOWN) this.fatType = fileSystemType;
        else switch (buffer.get(4)) {
            case 0x04:
            case 0x06:
            case 0x0E:
                this.fatType = FileSystemType.FAT16;
                break;
            case 0x0b:
            case 0x0c:
                this.fatType = FileSystemType.FAT32;
                break;
            default:
                this.fatType = FileSystemType.UNKNOWN;
                break;
        }
    }

    @Override
    public final FileSystemType getType() {
        return fatType;
    }

    @Override
    public final long getLength() {
        // Masking reads the field as unsigned, so all ones gives 4294967295 rather than -1.
        return 0xFFFFFFFFL & buffer.getInt(12);
    }

    public FatClusterEntry(int sectorSize, long partitionStart, ByteBuffer clusterBuff, long relativeSectors, FatClusterEntry parent) {
        this.fatType = FileSystemType.UNKNOWN;
        this.buffer = clusterBuff;
        this.sectorSize = sectorSize;
        this.offset = relativeSectors;
        this.parent = parent;
    }

    @Override
    public final String getLabel() {
        return "M";
    }

    @Override
    public final long getStart() {
        long start = offset;
        if (parent != null) {
            byte type = buffer.get(4);
            // For type bytes 0x05 and 0x0F under a parent, the base is the parent's computed start
            // instead of offset, so nested entries resolve recursively up the chain.
            if (type == 0x05 || type == 0x0F)
                start = parent.getStart();
        }
        return start + (0xFFFFFFFFL & buffer.getInt(8));
    }

    @Override
    public final int getSectorSize() {
        return sectorSize;
    }
}
