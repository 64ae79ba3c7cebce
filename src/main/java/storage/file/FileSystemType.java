/*
 * Enumerates the file-system kinds a volume can be tagged with, starting with UNKNOWN.
 */
package storage.file;

public enum FileSystemType {
	UNKNOWN, FAT12, FAT16, FAT32, EXFAT, NTFS, EXTX, LOCAL, MACFS, FUSE, MTP, SAF;

}
