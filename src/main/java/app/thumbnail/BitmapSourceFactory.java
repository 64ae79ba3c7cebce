/*
 * Supplies a metadata reader factory that reports format code 1 and, for each file node, returns a
 * new ThumbnailBitmapSource that reads that file.
 */
package app.thumbnail;

import media.metadata.AbstractImageInfo;
import media.metadata.MetadataReaderFactory;

import storage.file.DataSource;
import storage.file.FileNode;

public final class BitmapSourceFactory extends AbstractImageInfo implements MetadataReaderFactory {

    @Override
    public final byte getFormatCode() {
        return 1;
    }

    @Override
    public final DataSource createReader(FileNode file) {
        return new ThumbnailBitmapSource(file);
    }
}
