/*
 * Size provider whose image size can also be replaced.
 */
package media.metadata;

public interface MutableSizeProvider extends SizeProvider {
    void setSize(ImageSize imageSize);
}
