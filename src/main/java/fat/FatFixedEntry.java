/*
 * Partition for a fixed span starting at sector zero, with size, sector size and type all supplied
 * by the caller rather than read from entry bytes.
 */
package fat;

import storage.file.FileSystemType;

public final class FatFixedEntry implements Partition {
    public final int sectorSize;
    public final long size;
    public final FileSystemType fatType;


    public FatFixedEntry(int sectorSize, long size, FileSystemType type) {
        this.sectorSize = sectorSize;
        this.size = size;
        fatType = type;
    }

    @Override
    public final FileSystemType getType() {
        return fatType;
    }

    @Override
    public final long getLength() {
        return size;
    }

    @Override
    public final String getLabel() {
        return "S";
    }

    @Override
    public final long getStart() {
        return 0;
    }

    @Override
    public final int getSectorSize() {
        return sectorSize;
    }
}
