/*
 * File system type names as byte arrays, each padded with spaces to eight characters and encoded
 * with the platform default charset.
 */
package fat;

public abstract class FileSystemLabels {
    public static final byte[] fat12Label = "FAT12   ".getBytes();
    public static final byte[] fat16Label = "FAT16   ".getBytes();
    public static final byte[] fat32Label = "FAT32   ".getBytes();
    public static final byte[] exfatLabel = "EXFAT   ".getBytes();
    public static final byte[] ntfsLabel = "NTFS    ".getBytes();
}
