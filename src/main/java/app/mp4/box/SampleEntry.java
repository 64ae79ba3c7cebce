/*
 * Base sample entry that subclasses copy and extend.
 */
package app.mp4.box;

/** Base sample entry holding the data reference index. */
public class SampleEntry {
    public final short dataReferenceIndex;

    public SampleEntry(short dataReferenceIndex) {
        this.dataReferenceIndex = dataReferenceIndex;
    }

    public SampleEntry(SampleEntry entry) {
        this.dataReferenceIndex = entry.dataReferenceIndex;
    }

    /**
     * The brace is left open so subclasses can append their fields before closing it, as
     * AudioSampleEntry does.
     */
    public String describe() {
        return getClass().getSimpleName() +
            "{dataReferenceIndex=" + ((int)dataReferenceIndex);
    }

    @Override
    public String toString() {
        return describe() + '}';
    }
}
