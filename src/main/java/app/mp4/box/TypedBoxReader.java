/*
 * A registry that is also a reader: kind 0 reads a base sample entry, and any other kind builds a
 * UuidBox from a BufferedBox header. Subclasses override readSampleEntry to read longer entries.
 */
package app.mp4.box;

import header.BoxHeader;
import com.lorsalor.iso.BlockReader;
import com.lorsalor.iso.BufferedBox;
import com.lorsalor.iso.Reader;
import java.io.IOException;

public class TypedBoxReader extends ReaderRegistry implements Reader {

    public final int kind;

    public TypedBoxReader(int kind) {
        super();
        this.kind = kind;
    }

    @Override
    public Object read(BoxHeader header, BlockReader in) throws IOException {
        switch (kind) {
            case 0: // sample entry
                return readSampleEntry(header, in);
            default:
                // Four bytes are skipped before the int; a plain BoxHeader still consumes those
                // bytes but yields null.
                in.skip(4);
                UuidBox result = null;
                if (header instanceof BufferedBox) {
                    result = new UuidBox(((BufferedBox)header).buffer, in.readInt());
                }
                return result;
        }
    }

    public SampleEntry readSampleEntry(BoxHeader header, BlockReader in) throws IOException {
        // The six skipped bytes plus the index make the 8 base bytes that SampleEntryReader counts
        // on before its own fields.
        in.skip(6); // bytes before the data reference index
        short dataReferenceIndex = in.readShort();
        return new SampleEntry(dataReferenceIndex);
    }
}
