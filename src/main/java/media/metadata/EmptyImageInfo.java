/*
 * An ImageInfo that does nothing: it reports format code 0, rotation 0 and an unknown size, and
 * ignores setSize.
 */
package media.metadata;

public final class EmptyImageInfo implements ImageInfo {
    @Override
    public byte getFormatCode() {
        return 0;
    }

    @Override
    public int getRotation() {
        return 0;
    }

    @Override
    public void setSize(ImageSize size) {}

    @Override
    public ImageSize getSize() {
        return ImageSize.UNKNOWN;
    }
}
