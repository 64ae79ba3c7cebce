/*
 * Reads audio (kind2 0) or visual (any other kind2) sample entries. Both start with the base
 * fields from TypedBoxReader.
 */
package app.mp4.box;

import header.BoxHeader;
import com.lorsalor.iso.BlockReader;
import java.io.IOException;

public class SampleEntryReader extends TypedBoxReader {
    public final int kind2;

    public SampleEntryReader(int type) {
        super(0);
        this.kind2 = type;
    }

    @Override
    public SampleEntry readSampleEntry(BoxHeader header, BlockReader in) throws IOException {
        switch (kind2) {
            case 0:
                return readAudioSampleEntry(header, in);
            default:
                return readVideoSampleEntry(header, in);
        }
    }

    @Override
    public Object read(BoxHeader header, BlockReader in) throws IOException {
        switch (kind2) {
            case 0:
                return readAudioSampleEntry(header, in);
            default:
                return readVideoSampleEntry(header, in);
        }
    }

    public final AudioSampleEntry readAudioSampleEntry(BoxHeader header, BlockReader in) throws IOException {
        // super is called explicitly, since this class's own readSampleEntry dispatches back here
        // and would recurse without end.
        SampleEntry entry = super.readSampleEntry(header, in);
        // After the 8 base bytes the audio fields take 20 more: 8 skipped, two shorts, 4 skipped
        // and the rate.
        in.skip(8);
        short channels = in.readShort();
        short sampleSize = in.readShort();
        in.skip(4);
        int sampleRate = in.readInt();
        return new AudioSampleEntry(entry, channels, sampleSize, sampleRate);
    }

    public ImageSampleEntry readVideoSampleEntry(BoxHeader header, BlockReader in) throws IOException {
        SampleEntry entry = super.readSampleEntry(header, in);
        // After the 8 base bytes come 16 skipped, width and height, then 50 more skipped, so the
        // entry spans 78 bytes.
        in.skip(16);
        short width = in.readShort();
        short height = in.readShort();
        ImageSampleEntry result = new ImageSampleEntry(entry, width, height);
        in.skip(50);
        return result;
    }
}
