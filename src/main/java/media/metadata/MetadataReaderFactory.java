/*
 * An ImageInfo that can also open a DataSource for reading a file.
 */
package media.metadata;

import storage.file.DataSource;
import storage.file.FileNode;

public interface MetadataReaderFactory extends ImageInfo {
    public DataSource createReader(FileNode file);
}
