/*
 * Reads a 32-bit count followed by that many 32-bit values into an IntBufferArray. A negative
 * count, or one needing more than payloadSize(false) bytes, is rejected before allocation; a count
 * of 10 needs 40 bytes.
 */
package app.mp4.box;

import com.lorsalor.iso.BlockReader;
import com.lorsalor.iso.Box;
import com.lorsalor.iso.IndexedReader;
import header.BoxHeader;
import java.io.IOException;
import java.nio.ByteBuffer;

public final class IntArrayBoxReader extends IndexedReader implements Box {
    @Override // com.lorsalor.iso.IndexedReader
    public final Object readWithCount(BoxHeader header, BlockReader blockReader, int versionFlags) throws IOException {
        int count = blockReader.readInt();
        if (count < 0 || count * 4L > header.payloadSize(false)) {
            throw new IllegalArgumentException("Count: " + count + " exceeds box size");
        }
        ByteBuffer buffer = ByteBuffer.allocate(count * 4);
        blockReader.readFully(buffer);
        return new IntBufferArray(buffer);
    }
}
