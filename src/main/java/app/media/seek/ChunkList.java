package app.media.seek;

import com.google.android.exoplayer2.extractor.ExtractorInput;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * A RIFF LIST whose content (size bytes, after the list type) starts at position. Each read takes
 * one child chunk: a LIST becomes a ListBox queued on the deque, avih/strh/strf become boxes, other
 * chunks are skipped. The list is done when it is on top again with all its bytes read.
 */
public class ChunkList implements ChunkHandler, Segment {
    public static final int LIST = 0x5453494C, AVIH = 0x68697661, STRH = 0x68727473, STRF = 0x66727473;
    public final long position;
    public final int size;
    public final int listType;
    public final ArrayDeque deque;
    public final List<Segment> children = new ArrayList<>();
    public long consumed;
    public boolean done;

    public ChunkList(long position, int size, int listType, ArrayDeque deque) {
        this.position = position;
        this.size = size;
        this.listType = listType;
        this.deque = deque;
    }

    @Override
    public boolean read(ExtractorInput input) throws IOException {
        if (consumed + 8 > size) {
            input.skipFully((int) (size - consumed));
            done = true;
            return true;
        }
        final ByteBuffer header = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
        input.readFully(header.array(), 0, 8);
        final int id = header.getInt(0);
        final int chunkSize = header.getInt(4);
        if (id == LIST) {
            // The child list reads its own content after this header and its type.
            consumed += 8 + chunkSize;
            input.readFully(header.array(), 8, 4);
            final ListBox list = new ListBox(input.getPosition(), chunkSize - 4, header.getInt(8), deque);
            children.add(list);
            deque.add(list);
            return false;
        }
        // Chunks are word aligned: an odd size is followed by one pad byte.
        final int padded = chunkSize + (chunkSize & 1);
        consumed += 8 + padded;
        if (id == AVIH || id == STRH || id == STRF) {
            final ByteBuffer data = ByteBuffer.allocate(chunkSize).order(ByteOrder.LITTLE_ENDIAN);
            input.readFully(data.array(), 0, chunkSize);
            input.skipFully(padded - chunkSize);
            children.add(id == AVIH ? new AviHeaderBox(data) : id == STRH ? new WavHeader(data) : new StreamFormatBox(data));
        } else {
            input.skipFully(padded);
        }
        return false;
    }

    /** The first child of the given class, or null. */
    public final Segment findChild(Class type) {
        for (Segment child : children) {
            if (type.isInstance(child)) {
                return child;
            }
        }
        return null;
    }
}
