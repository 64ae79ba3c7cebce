/*
 * Image info that doubles as a reader factory: each createReader call opens a new FileDataSource
 * on the file, and the format code is always 2.
 */
package app.media.metadata;

import media.metadata.AbstractImageInfo;
import media.metadata.MetadataReaderFactory;
import storage.file.DataSource;
import storage.file.FileDataSource;
import storage.file.FileNode;

public final class RawReaderFactory extends AbstractImageInfo implements MetadataReaderFactory {
    @Override
    public final DataSource createReader(FileNode file) {
        return new FileDataSource(file);
    }

    @Override
    public final byte getFormatCode() {
        return 2;
    }
}
