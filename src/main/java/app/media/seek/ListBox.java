package app.media.seek;

import java.util.ArrayDeque;

/** A LIST chunk inside the header list, e.g. a stream list "strl". */
public final class ListBox extends ChunkList {
    public ListBox(long position, int size, int listType, ArrayDeque deque) {
        super(position, size, listType, deque);
    }
}
