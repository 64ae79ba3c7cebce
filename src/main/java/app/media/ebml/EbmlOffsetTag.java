package app.media.ebml;

/**
 * An element whose data was not read: where it starts in the file and how long it is.
 */
public final class EbmlOffsetTag extends EbmlTag {
    public final long offset;
    public final long length;

    public EbmlOffsetTag(int id, long offset, long length) {
        super(id);
        this.offset = offset;
        this.length = length;
    }
}
