package media.metadata;

/** An ID3v2 frame header: the frame id and its data size. */
public final class FrameHeader {
    public final int id;
    public final int size;

    public FrameHeader(int id, int size) {
        this.id = id;
        this.size = size;
    }
}
