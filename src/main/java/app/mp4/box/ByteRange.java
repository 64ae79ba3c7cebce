/*
 * Holds a byte offset and an int size. The (long, long) constructor throws for sizes of 2^32 or
 * more, and toString closes the brace that describe leaves open so overrides can append fields.
 */
package app.mp4.box;

public class ByteRange {
    public final long offset;
    public final int size;

    public ByteRange(long offset, long size) {
        this((int) size, offset);
        if (size >= 4294967296L) {
            throw new IllegalArgumentException("Size not supported: " + size);
        }
    }

    public String describe() {
        return getClass().getSimpleName() + "{offset=" + this.offset + ", size=" + this.size;
    }

    public final String toString() {
        return describe() + "}";
    }

    /**
     * Size comes before offset here, the reverse of the other constructor.
     */
    public ByteRange(int size, long offset) {
        this.offset = offset;
        this.size = size;
    }
}
