package media.metadata;

/** A tag value too large to read at once: its TIFF type, absolute offset and byte count. */
public final class DeferredValue extends TagHeader {
    public final int type;

    public DeferredValue(int type, int offset, int length) {
        super(offset, length);
        this.type = type;
    }
}
