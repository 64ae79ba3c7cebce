/*
 * Image info backed by a whole file: its format code is 3, and its reader is a data source over
 * the given file node.
 */
package media.metadata;

import storage.file.DataSource;
import storage.file.FileDataSource;
import storage.file.FileNode;

public final class FileValue extends AbstractImageInfo implements MetadataReaderFactory {
    @Override
    public final DataSource createReader(FileNode fileNode) {
        return new FileDataSource(fileNode);
    }

    @Override
    public final byte getFormatCode() {
        return (byte) 3;
    }
}
