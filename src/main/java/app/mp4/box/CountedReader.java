package app.mp4.box;

import header.BoxHeader;
import com.lorsalor.iso.BlockReader;
import com.lorsalor.iso.IndexedReader;
import java.io.IOException;

/** Box reader that optionally reads a leading integer and passes it on as the count. */
public abstract class CountedReader extends IndexedReader {
    public final boolean hasCount;

    public CountedReader(boolean has_count) {
        this.hasCount = has_count;
    }

    @Override
    public final Object read(BoxHeader header, BlockReader in) throws IOException {
        int count = hasCount ? in.readInt() : 0;
        return readWithCount(header, in, count);
    }
}
