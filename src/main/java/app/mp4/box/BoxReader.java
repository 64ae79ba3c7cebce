/*
 * Reads four box types picked by kind, and getType reports the matching four-character code. The
 * two codec configuration kinds keep their raw payload in an ItemDataProvider, whose own kinds 0
 * and 1 map from this class's kinds 0 and 2. Kind 1 builds a SampleConfig from a run of ints, and
 * the remaining kind consumes two ints and returns an AspectRatioBox.
 */
package app.mp4.box;

import app.filetype.SampleConfig;
import header.BoxHeader;
import com.lorsalor.iso.Box;
import com.lorsalor.iso.BlockReader;
import com.lorsalor.iso.HasType;
import com.lorsalor.iso.Reader;
import java.io.IOException;
import java.nio.ByteBuffer;

public final class BoxReader implements Box, HasType, Reader {

    public final int kind;

    public BoxReader(int kind) {
        this.kind = kind;
    }

    @Override
    public int getType() {
        switch (kind) {
            case 0: return 1635135811; // 'av1C'
            case 1: return 1718909296; // 'ftyp'
            case 2: return 1752589123; // 'hvcC'
            default: return 1885434736; // 'pasp'
        }
    }

    @Override
    public Object read(BoxHeader header, BlockReader in) throws IOException {
        switch (kind) {
            case 0:
                // The whole payload is read as bytes; the cast to int assumes it fits.
                return new ItemDataProvider(in.readBytes((int) header.payloadSize(false)), 0);
            case 1:
                int size = (int) header.payloadSize(false);
                in.ensureAvailable(size);
                ByteBuffer buffer = in.buffer;
                int time = buffer.getInt();
                int advance = buffer.getInt();
                // Two leading ints are taken first, and integer division drops a trailing
                // remainder, so a 26-byte payload yields 4 entries.
                int count = (size - 8) / 4;
                int[] sampleDex = new int[count];
                for (int i = 0; i < count; i++) {
                    sampleDex[i] = buffer.getInt();
                }
                return new SampleConfig(time, advance, sampleDex);
            case 2:
                return new ItemDataProvider(in.readBytes((int) header.payloadSize(false)), 1);
            default:
                // both values are read and dropped
                in.readInt();
                in.readInt();
                return new AspectRatioBox();
        }
    }
}
