package app.mp4.sample;

import java.util.Comparator;

/**
 * An embedded image (a CR3 preview or thumbnail): format, size in pixels and where its bytes lie.
 */
public final class SampleEntry {
    /**
     * Orders by pixel count; null comes first.
     */
    public static final Comparator<SampleEntry> COMPARATOR = Comparator.nullsFirst(
        Comparator.comparingLong(e -> (long) (e.width & 0xffff) * (e.height & 0xffff)));

    public final short type;
    public final short width;
    public final short height;
    public final long offset;
    public final int size;

    public SampleEntry(short type, short width, short height, long offset, int size) {
        this.type = type;
        this.width = width;
        this.height = height;
        this.offset = offset;
        this.size = size;
    }
}
