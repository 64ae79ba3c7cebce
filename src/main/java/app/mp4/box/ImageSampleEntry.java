/*
 * Extends a SampleEntry with a width and height fixed at construction. describe appends both as
 * ints.
 */
package app.mp4.box;

public class ImageSampleEntry extends SampleEntry {
    public final short height;
    public final short width;
    /** Image type of a CR3 CRAW entry (3 = JPEG preview), set by readers.ValueReader; 0 otherwise. */
    public short type;

    public ImageSampleEntry(SampleEntry sampleEntry, short width, short height) {
        super(sampleEntry);
        this.width = width;
        this.height = height;
    }

    /**
     * Copies width and height but not type, so a copy starts with type 0.
     */
    public ImageSampleEntry(ImageSampleEntry imageSampleEntry) {
        super(imageSampleEntry);
        short width = imageSampleEntry.width;
        short height = imageSampleEntry.height;
        this.width = width;
        this.height = height;
    }

    @Override // app.mp4.box.SampleEntry
    public String describe() {
        return super.describe() + ", width=" + ((int) this.width) + ", height=" + ((int) this.height);
    }
}
