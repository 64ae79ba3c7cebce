/*
 * Supplies the image size of whatever implements it.
 */
package media.metadata;

public interface SizeProvider {
    ImageSize getSize();
}
