/*
 * Copies one chunk's bytes from a PeekableInput to a SampleOutput while counting down bytesLeft.
 * Subclasses supply chunk sizes, index lookup, timing, and the seek and chunk-end hooks. readChunk
 * returns true once the chunk is fully written, after calling onChunkEnd with sampleOffset.
 */
package app.media.seek;

import java.io.EOFException;
import java.io.InterruptedIOException;

import errors.AccessException;
import errors.DeviceException;
import errors.MediaException;
import errors.ReadException;
import errors.StorageException;
import errors.TransferException;

import extractor.PeekableInput;
import extractor.SampleOutput;

public abstract class ChunkReader implements DataSource {
    public transient int bytesLeft;
    public long[] chunkSizes = new long[0];
    public ChunkSource input;
    public final SampleOutput source;
    public long startOffset;
    public final int tag;
    public transient long totalLength;
    public final ScratchBuffer scratch = new ScratchBuffer();
    public transient int sampleOffset;

    public abstract int findIndex(long position);

    public abstract long[] getChunkSizes();

    public abstract void onChunkEnd(int offset);

    public abstract void onSeek(long position);

    public abstract long timeOf(int index);

    /**
     * The tag puts id1's units digit in the high byte and its tens digit in the low byte: id1 = 1
     * gives 0x3130 before id2 is ORed in. Only id1 from 0 to 99 yields single digits.
     */
    public ChunkReader(int id1, int id2, long position, SampleOutput output) {
        // Two ASCII digits of id1, combined with id2
        this.tag = (((id1 % 10) + 48) << 8) | ((id1 / 10) + 48) | id2;
        this.startOffset = position;
        this.source = output;
    }

    @Override
    public final String toString() {
        return getClass().getSimpleName() + "{position=" + getPosition() + "}";
    }

    @Override // app.media.seek.DataSource
    public boolean readChunk(PeekableInput input) throws EOFException, InterruptedIOException, AccessException,
            TransferException, DeviceException, ReadException, StorageException, MediaException {
        // The amount written is subtracted, so one chunk can take several calls. The chunk ends
        // only when bytesLeft reaches exactly 0.
        this.bytesLeft -= this.source.writeSampleData(input, this.bytesLeft, false);
        if (this.bytesLeft == 0) {
            onChunkEnd(this.sampleOffset);
            return true;
        }
        return false;
    }

    public boolean matchesTag(int indexTag) {
        return this.tag == indexTag;
    }

    @Override // app.media.seek.DataSource
    public final long getPosition() {
        return this.totalLength - this.bytesLeft;
    }
}
