/*
 * Adapts a box-parsing BlockReader to SeekableReader, so EXIF data inside an ISO media file can be
 * read through the same reader the parse uses. Most calls delegate directly; seek and
 * ensureAvailable report success unless the reader throws.
 */
package app.io;

import com.lorsalor.iso.BlockReader;
import com.lorsalor.iso.FileChannelReader;

import java.io.IOException;
import java.nio.ByteBuffer;

import media.metadata.SeekableReader;

/**
 * A {@link SeekableReader} over the block reader of a box parse, so that EXIF inside an ISO file
 * is read in place.
 */
public final class ReaderStream implements SeekableReader {
    public final BlockReader reader;

    public ReaderStream(BlockReader reader) {
        this.reader = reader;
    }

    @Override
    public ByteBuffer getBuffer() {
        return reader.buffer;
    }

    @Override
    public long getPosition() {
        return reader.position();
    }

    /**
     * The size comes from the channel of the FileChannelReader that the reader is cast to. An
     * IOException is reported as size 0.
     */
    @Override
    public long getSize() {
        try {
            return ((FileChannelReader) reader).channel.size();
        } catch (IOException e) {
            return 0;
        }
    }

    @Override
    public boolean seek(long position) throws IOException {
        reader.seek(position);
        // A failed seek surfaces as an IOException from the reader, so reaching this line means
        // success.
        return true;
    }

    @Override
    public void close() {
        // Errors on close are swallowed, so closing is never what makes a read sequence fail.
        try {
            reader.close();
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean skip(long distance) throws IOException {
        // Reports true only if the reader skipped the whole distance. A skip cut short at end of
        // data gives false.
        return reader.skip(distance) == distance;
    }

    @Override
    public boolean ensureAvailable(int size) throws IOException {
        reader.ensureAvailable(size);
        return true;
    }

    @Override
    public void read(ByteBuffer buffer) throws IOException {
        // Fills the buffer completely rather than taking whatever bytes are at hand.
        reader.readFully(buffer);
    }
}
