/*
 * Describes a disk partition: file system type, start, length, label and sector size.
 */
package fat;

import storage.file.FileSystemType;

public interface Partition  {
    FileSystemType getType();

    long getLength();

    String getLabel();

    long getStart();

    int getSectorSize();
}
