/*
 * Reads a value whose width depends on the version in the top byte of the passed count, and hands
 * out the shared READER for 'infe' headers.
 */
package app.mp4.box;

import header.BoxHeader;
import com.lorsalor.iso.BlockReader;
import com.lorsalor.iso.Box;
import com.lorsalor.iso.IndexedReader;
import com.lorsalor.iso.Transformer;
import java.io.IOException;

public final class GenericSampleReader extends IndexedReader implements Transformer {
    public static final IsoFieldReader READER = new IsoFieldReader(0);

    @Override
    public Object readWithCount(BoxHeader header, BlockReader in, int count) throws IOException {
        // version 0 stores an unsigned 16-bit value, later versions a 32-bit one
        return (count >> 24) == 0 ? 0xffff & in.readShort() : in.readInt();
    }

    @Override
    public Box transform(BoxHeader header, Object count) {
        // Any other header type yields null.
        if (header.type == 1768842853) { // 'infe'
            return READER;
        }
        return null;
    }
}
