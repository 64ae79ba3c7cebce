package readers;

import app.mp4.box.ImageSampleEntry;
import app.mp4.box.SampleEntryReader;
import com.lorsalor.iso.BlockReader;
import header.BoxHeader;
import java.io.IOException;

/** Reads a CR3 CRAW sample entry: the visual sample entry, then its image type (3 = JPEG). */
public final class ValueReader extends SampleEntryReader {
    public ValueReader() {
        super(1);
    }

    @Override
    public ImageSampleEntry readVideoSampleEntry(BoxHeader header, BlockReader in) throws IOException {
        ImageSampleEntry entry = super.readVideoSampleEntry(header, in);
        entry.type = in.readShort();
        return entry;
    }
}
