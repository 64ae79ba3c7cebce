/*
 * Adds channel count, sample size and sample rate to the base sample entry, copying the data
 * reference index from an existing entry.
 */
package app.mp4.box;

/** Audio sample entry with channel count, sample size and sample rate. */
public final class AudioSampleEntry extends SampleEntry {
    public final short channels;
    public final short sampleSize;
    public final int sampleRate;

    public AudioSampleEntry(SampleEntry entry, short channels, short sampleSize, int sampleRate) {
        super(entry);
        this.channels = channels;
        this.sampleSize = sampleSize;
        this.sampleRate = sampleRate;
    }

    @Override
    public String toString() {
        // The masks print the shorts as unsigned; only the top 16 bits of the rate are printed, so
        // 0xAC440000 prints 44100, the mask undoing the sign extension of >>.
        return describe() +
            ", channels=" + (0xffff & channels) +
            ", size=" + (0xffff & sampleSize) +
            ", rate=" + ((sampleRate >> 16) & 0xffff) +
            '}';
    }
}
