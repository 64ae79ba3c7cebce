package media.metadata;

/** Where a tag's data lies in the file: the absolute offset and the byte count. */
public class TagHeader {
    public final int offset;
    public final int length;

    public TagHeader(int offset, int length) {
        this.offset = offset;
        this.length = length;
    }

    @Override
    public String toString() {
        return "TagHeader{offset=" + offset + ", length=" + length + "}";
    }
}
