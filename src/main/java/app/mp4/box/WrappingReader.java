/*
 * Delegates parsing to another Reader and wraps the result. Mode 0 pairs the result with the
 * header type in a TypedValue2. Any other mode needs a BufferedBox header and pairs the result
 * with that header's buffer in a UuidBox; otherwise it throws IllegalArgumentException without
 * calling the delegate.
 */
package app.mp4.box;

import com.lorsalor.iso.BlockReader;
import com.lorsalor.iso.BufferedBox;
import com.lorsalor.iso.Reader;
import com.lorsalor.iso.TypedValue2;
import header.BoxHeader;
import java.io.IOException;

public final class WrappingReader implements Reader {
    public final int mode;
    public final Reader reader;

    public WrappingReader(Reader reader, int mode) {
        this.mode = mode;
        this.reader = reader;
    }

    @Override // com.lorsalor.iso.Reader
    public final Object read(BoxHeader header, BlockReader blockReader) throws IOException {
        int mode = this.mode;
        Reader reader = this.reader;
        if (mode == 0) {
            return new TypedValue2(header.type, reader.read(header, blockReader));
        }
        if (header instanceof BufferedBox) {
            // The header buffer is fetched before the delegate reads, because arguments evaluate
            // left to right.
            return new UuidBox(((BufferedBox) header).buffer, reader.read(header, blockReader));
        }
        throw new IllegalArgumentException("Expected UUIDBoxHeader");
    }
}
