/*
 * JPEG image metadata with format code 1 that is also its own reader factory, opening a
 * FileDataSource over the given file.
 */
package media.metadata;

import storage.file.DataSource;
import storage.file.FileDataSource;
import storage.file.FileNode;

public final class JpegImageInfo extends AbstractImageInfo implements MetadataReaderFactory {

    @Override
    public DataSource createReader(FileNode file) {
        return new FileDataSource(file);
    }

    @Override
    public byte getFormatCode() {
        return 1;
    }
}
