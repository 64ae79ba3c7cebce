/*
 * A SeekableReader that passes every call straight to the reader it wraps, keeping no state of its
 * own. Position, size, seeks and reads are all those of source.
 */
package app.io;

import java.io.IOException;
import java.nio.ByteBuffer;

import media.metadata.SeekableReader;

/**
 * The app's own code under a minified name. Role 27: a {@link SeekableReader} that reads through
 * another one (the EBML stream of a Matroska file).
 */
public final class EbmlLocation implements SeekableReader {
    public final int kind;
    /**
     * Owned by this wrapper: close closes it.
     */
    public final SeekableReader source;

    public EbmlLocation(int kind, SeekableReader source) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public ByteBuffer getBuffer() {
        return source.getBuffer();
    }

    @Override
    public long getPosition() {
        return source.getPosition();
    }

    @Override
    public long getSize() {
        return source.getSize();
    }

    /**
     * Positions are the source's own, not offsets from where this wrapper started.
     */
    @Override
    public boolean seek(long position) throws IOException {
        return source.seek(position);
    }

    @Override
    public void close() {
        // Closing the wrapper ends the underlying stream too, so the source must not be used after
        // this.
        source.close();
    }

    @Override
    public boolean skip(long distance) throws IOException {
        return source.skip(distance);
    }

    @Override
    public boolean ensureAvailable(int size) throws IOException {
        return source.ensureAvailable(size);
    }

    @Override
    public void read(ByteBuffer buffer) throws IOException {
        source.read(buffer);
    }
}
