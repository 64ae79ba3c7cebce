package media.metadata;

/** Holds the pixel size of an image. */
public interface AttributeList {
    void setSize(ImageSize size);

    ImageSize getSize();
}
