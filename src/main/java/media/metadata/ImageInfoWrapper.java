/*
 * Pairs an ImageInfo with the DataSource it came from and forwards size reads and writes to the
 * info. DEFAULT pairs the empty info with the null source, so its setSize has no effect.
 */
package media.metadata;

import storage.file.DataSource;

public final class ImageInfoWrapper implements AttributeList {
    public static final ImageInfoWrapper DEFAULT = new ImageInfoWrapper(ImageInfo.EMPTY, DataSource.NULL_SOURCE);

    public final ImageInfo info;
    public final DataSource reader;

    public ImageInfoWrapper(ImageInfo info, DataSource source) {
        this.info = info;
        reader = source;
    }

    @Override
    public void setSize(ImageSize size) {
        info.setSize(size);
    }

    @Override
    public ImageSize getSize() {
        return info.getSize();
    }
}
