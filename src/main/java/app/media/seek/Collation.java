package app.media.seek;

import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.PositionHolder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;

/**
 * Walks the chunk lists of an AVI header: each read lets the handler on top of the stack take one
 * chunk and pops it when it is done.
 */
public final class Collation {
    public final ArrayDeque<ChunkHandler> stack = new ArrayDeque<>();

    /** True for a RIFF file of form type "AVI ". */
    public boolean sniff(ExtractorInput input) throws IOException {
        final ByteBuffer header = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
        if (!input.peekFully(header.array(), 0, 12, true)) {
            return false;
        }
        return header.getInt(0) == 0x46464952 && header.getInt(8) == 0x20495641;
    }

    /** 0 to go on, -1 when nothing is left to read. */
    public int read(ExtractorInput input, PositionHolder seekPosition) throws IOException {
        final ChunkHandler handler = stack.peek();
        if (handler == null) {
            return -1;
        }
        if (handler.read(input)) {
            stack.pop();
        }
        return 0;
    }
}
