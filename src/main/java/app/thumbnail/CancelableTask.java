/*
 * A ChunkList built from fixed constants plus the caller's step count and deque; running it only
 * raises the public cancelled flag.
 */
package app.thumbnail;

import java.util.ArrayDeque;

import app.media.seek.ChunkList;

public final class CancelableTask extends ChunkList implements Runnable {

    public boolean cancelled;

    public CancelableTask(int steps, ArrayDeque deque) {
        super(24L, steps, 1819436136, deque);
    }

    @Override
    public final void run() {
        this.cancelled = true;
    }
}
