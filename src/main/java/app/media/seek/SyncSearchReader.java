/*
 * Before a chunk's bytes are copied, peeks its first bytes for a start code (00 00 01 or 00 00 00
 * 01). When the byte after the code is not a sync byte by the subclass's test, the chunk goes to
 * readPacket. skipToSync and sniffStartCode let readPacket scan a growing peek buffer for further
 * start codes. The peek position is reset afterwards, so the copy in readChunk starts from the
 * chunk's first byte.
 */
package app.media.seek;

import java.io.EOFException;
import java.io.InterruptedIOException;
import java.util.Arrays;

import errors.AccessException;
import errors.DeviceException;
import errors.MediaException;
import errors.ReadException;
import errors.StorageException;
import errors.TransferException;

import extractor.PeekableInput;
import extractor.SampleOutput;

public abstract class SyncSearchReader extends StreamChunkReader {
    public final int peakSize;
    public transient byte[] peekBuffer;
    /**
     * Index into peekBuffer of the next byte to examine.
     */
    public transient int peekPosition;
    /**
     * Chunk bytes not yet peeked into peekBuffer.
     */
    public transient int remainingBytes;
    public boolean resetOnSeek;

    public SyncSearchReader(int id, int peakSize, long sampleDurationUs, SampleOutput trackOutput) {
        super(id, sampleDurationUs, trackOutput);
        // Five bytes cover the widest look: sniffStartCode reads up to index 3, and isSyncByte
        // reads index 3 or 4.
        if (peakSize < 5) {
            throw new IllegalArgumentException("Peak size must at least be 5");
        }
        this.peakSize = peakSize;
    }

    /**
     * Moves the peek position to the next start code, peeking more of the chunk when needed.
     * Returns the start code length, or -1 if none is left.
     */
    public final int skipToSync(PeekableInput input, int skipBytes) throws EOFException, InterruptedIOException,
            AccessException, TransferException, DeviceException, ReadException, StorageException, MediaException {
        this.peekPosition = skipBytes + this.peekPosition;
        while (true) {
            // Ends the scan when fewer than six bytes remain and nothing more can be peeked,
            // leaving peekPosition at the buffer's end. For a 16-byte buffer at position 12 with
            // nothing remaining, 12 + 5 >= 16, so the result is -1.
            if (this.peekPosition + 5 >= this.peekBuffer.length && this.remainingBytes <= 0) {
                this.peekPosition = this.peekBuffer.length;
                return -1;
            }
            // Keeps a margin ahead by growing the buffer by up to 256 bytes and peeking that many
            // more into the new tail.
            if (this.peekBuffer.length - this.peekPosition < 256 && this.remainingBytes > 0) {
                int read = Math.min(256, this.remainingBytes);
                int len = this.peekBuffer.length;
                this.peekBuffer = Arrays.copyOf(this.peekBuffer, len + read);
                input.peekBytes(this.peekBuffer, len, read);
                this.remainingBytes -= read;
            }
            while (true) {
                int nextSync = sniffStartCode();
                // Steps forward one byte while the position is more than 5 bytes from the end.
                // Past that point it breaks to the outer loop to refill or finish.
                if (nextSync < 0 && this.peekPosition < this.peekBuffer.length - 5) {
                    this.peekPosition++;
                    continue;
                }
                if (nextSync > 0) {
                    return nextSync;
                }
                break;
            }
        }
    }

    /**
     * Returns the length of the start code at the peek position, or -1 if there is none.
     */
    public final int sniffStartCode() {
        if (this.peekBuffer[this.peekPosition] == 0 && this.peekBuffer[this.peekPosition + 1] == 0) {
            if (this.peekBuffer[this.peekPosition + 2] == 1) {
                return 3;
            }
            if (this.peekBuffer[this.peekPosition + 2] == 0 && this.peekBuffer[this.peekPosition + 3] == 1) {
                return 4;
            }
            return -1;
        }
        return -1;
    }

    public abstract boolean isSyncByte(byte value);

    public abstract void readPacket(PeekableInput input, int startCodeSize) throws EOFException, InterruptedIOException,
            AccessException, TransferException, DeviceException, ReadException, StorageException, MediaException;

    public abstract void resetState();

    @Override
    public final boolean readChunk(PeekableInput input) throws EOFException, InterruptedIOException, AccessException,
            TransferException, DeviceException, ReadException, StorageException, MediaException {
        // Looks ahead only while bytesLeft still equals sampleOffset, before anything of this
        // chunk is copied here.
        if (this.sampleOffset == this.bytesLeft) {
            this.peekBuffer = new byte[this.peakSize];
            if (input.peekFully(this.peekBuffer, 0, this.peakSize, true)) {
                this.peekPosition = 0;
                int startCodeSize = sniffStartCode();
                // A negative size short-circuits the test, so isSyncByte never indexes with -1.
                if (startCodeSize < 0 || isSyncByte(this.peekBuffer[startCodeSize])) {
                    input.resetPeekPosition();
                } else {
                    // For example, with sampleOffset 4000 and peakSize 16, 3984 bytes are left for
                    // skipToSync to peek.
                    this.remainingBytes = this.sampleOffset - this.peakSize;
                    readPacket(input, startCodeSize);
                    input.resetPeekPosition();
                }
            }
        }
        return super.readChunk(input);
    }

    @Override
    public final void onSeek(long position) {
        super.onSeek(position);
        // Subclass state is cleared on seek only when resetOnSeek is set.
        if (this.resetOnSeek) {
            resetState();
        }
    }
}
