/*
 * Lists the file system types counted as supported: FAT16, FAT32, EXFAT, NTFS and EXTX, in a
 * shared mutable set.
 */
package fat;

import storage.file.FileSystemType;

import java.util.Arrays;
import java.util.HashSet;

public abstract class FsTypes {

    public static final HashSet<FileSystemType> SUPPORTED_TYPES = new HashSet(Arrays.asList(
            FileSystemType.FAT16,
            FileSystemType.FAT32,
            FileSystemType.EXFAT,
            FileSystemType.NTFS,
            FileSystemType.EXTX));
}
