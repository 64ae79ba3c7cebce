/*
 * Identifies a MediaStore video by row id, with no known size at first, and returns a new
 * MediaStoreDataSource for it on each getSource call.
 */
package app.media.image;

import media.metadata.AbstractImageInfo;
import media.metadata.SourceSupplier;

import storage.file.DataSource;

public final class MediaStoreKey extends AbstractImageInfo implements SourceSupplier {
    public final long id;

    public MediaStoreKey(long id) {
        super();
        this.id = id;
        size = media.metadata.ImageSize.UNKNOWN;
    }

    @Override
    public DataSource getSource() {
        return new MediaStoreDataSource(this);
    }

    @Override
    public byte getFormatCode() {
        return 1;
    }
}
