/*
 * Immutable width and height pair; UNKNOWN uses Integer.MIN_VALUE for both, so it never counts as
 * valid.
 */
package media.metadata;

public final class ImageSize {
    public static final ImageSize UNKNOWN = new ImageSize(Integer.MIN_VALUE, Integer.MIN_VALUE);
    public final int width;
    public final int height;

    public ImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final boolean isValid() {
        return this.width > 0 && this.height > 0;
    }

    /**
     * Identity short-circuits; otherwise two sizes are equal when both dimensions match, which
     * keeps it consistent with hashCode.
     */
    @Override
    public final boolean equals(Object obj) {
        boolean equals = super.equals(obj);
        if (equals) {
            return true;
        }
        if (obj instanceof ImageSize) {
            ImageSize imageSize = (ImageSize) obj;
            if (this.width == imageSize.width && this.height == imageSize.height) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return 31 * this.width + this.height;
    }

    @Override
    public final String toString() {
        // Formats as width x height, for example 640x480; UNKNOWN prints Integer.MIN_VALUE for
        // both.
        return this.width + "x" + this.height;
    }
}
