package com.lorsalor.iso;

import app.log.BoxUtils;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A Reader of Fixed Width Blocks
 **/
public abstract class BlockReader implements AutoCloseable {

    /**
     * Holds a window of two consecutive blocks: capacity 1024, blockSize 512.
     */
    public final ByteBuffer buffer;
    public final int blockSize;
    /**
     * No block loaded; the first seek always reloads from scratch.
     */
    public long blockIndex = Long.MIN_VALUE;

    public BlockReader() {
        this.buffer = ByteBuffer.allocateDirect(1024);
        ((Buffer) this.buffer).limit(buffer.position());
        this.blockSize = 512;
    }

    /**
     * Seeking past the end and back loads blocks covering both ends; at offset 100 in a block, at
     * most 1024 - 100 = 924 bytes can be made available.
     */
    public final void ensureAvailable(int bytes) throws IOException {
        final ByteBuffer buffer = this.buffer;
        if (buffer.remaining() < bytes) {
            long position = position();
            seek(position + bytes);
            seek(position);
            if (buffer.remaining() < bytes) {
                throw new IOException("BufferOverrun {blockSize=" + blockSize +
                    ", bytes=" + bytes + "}");
            }
        }
    }

    /**
     * Reads and returns the number of bytes specified
     */
    public final byte[] readBytes(int bytes) throws IOException {
        // Negative or oversize counts fail before any array is allocated.
        if (bytes < 0 || bytes > ((FileChannelReader) this).channel.size() - position()) {
            throw new IOException("BufferOverrun {blockSize=" + blockSize +
                ", bytes=" + bytes + "}");
        }
        byte[] arr = new byte[bytes];
        if (buffer.remaining() >= bytes) {
            buffer.get(arr);
        } else {
            ByteBuffer bb = ByteBuffer.wrap(arr);
            readFully(bb);
        }
        return arr;
    }

    public final int readInt() throws IOException {
        ensureAvailable(4);
        return buffer.getInt();
    }

    public final short readShort() throws IOException {
        ensureAvailable(2);
        return buffer.getShort();
    }

    /**
     * Reads up to a NUL, which is consumed but not returned; decoded with the platform default
     * charset; no NUL before the end of data ends in IOException.
     */
    public final String readString() throws IOException {
        byte[] arr = new byte[16];
        String rtn = null;
        int i = 0;
        while (true) {
            while (rtn == null && buffer.hasRemaining()) {
                byte b;
                if ((b = buffer.get()) != 0) {
                    if (i == arr.length) {
                        arr = Arrays.copyOf(arr, arr.length + 16);
                    }
                    arr[i++] = b;
                } else {
                    rtn = new String(arr, 0, i);
                }
            }
            if (rtn != null) {
                return rtn;
            }
            // Load more bytes and continue the same string
            ensureAvailable(1);
        }
    }


    /**
     * @return The number of bytes successfully seeked
     */
    public final long skip(long bytes) throws IOException {
        long startPos = position();
        seek(startPos + bytes);
        return position() - startPos;
    }

    /**
     * Seek to absolute position in file.
     * <p>
     * If position is not in the current block buffer, skip directly to position in file.
     */
    public final void seek(final long pos) throws IOException {
        final int blockSize = this.blockSize;
        // For example pos 1300: block 2, offset 1300 - 1024 = 276.
        final long seekBlock = pos / blockSize;

        ByteBuffer bl = buffer;

        // Nothing to load when the target block is one of the two buffered blocks
        if (blockIndex != seekBlock &&
            (blockIndex + 1) != seekBlock) {
            // When the target is exactly two blocks ahead, the second block moves to the front and
            // only one new block is read in after it.
            if (bl.hasRemaining() &&
                seekBlock == (blockIndex + 2)) {
                // Keep the second block, moving it to the front
                ((Buffer) bl).position(blockSize);
                bl.compact();
                blockIndex++;
            } else {
                // If outside our 2 current blocks then reset
                ((Buffer) bl).clear();
                blockIndex = seekBlock;
            }
            long pos2 = seekBlock * blockSize;
            int bytesRead = ((FileChannelReader) this).channel.read(bl, pos2);
            // At end of data the buffer is left with nothing remaining.
            if (bytesRead > 0) {
                ((Buffer) bl).flip();
                int segments = bytesRead / blockSize;
            } else {
                ((Buffer) bl).flip();
            }

        }

        // Clamp to the buffer's limit
        ((Buffer) bl).
            position(Math.min(
                (int) (pos - (blockIndex * blockSize)),
                bl.limit()));
    }

    /**
     * Fills the given buffer starting at the current position.
     *
     * @param bb Defines the maximum number of bytes allowable to read into.
     */
    public final void readFully(ByteBuffer bb) throws IOException {
        bb.position();

        ByteBuffer thisBuffer = buffer;
        // First try to consume what is in the buffer
        BoxUtils.transfer(thisBuffer, bb);
        if (bb.hasRemaining()) {
            int blockSize = this.blockSize;
            if (bb.remaining() >= blockSize) {
                // Assume that only going to perform a single read from channel.
                int toRead = bb.remaining() / blockSize;
                int readSize = toRead * blockSize;
                int oldLimit = bb.limit();
                try {
                    ((Buffer) bb).limit(bb.position() + readSize);

                    // After draining the window, the next unread byte is taken to be the start of
                    // the block after it.
                    long readPos = (2 + blockIndex) * blockSize;
                    int bytesRead = ((FileChannelReader) this).channel.read(bb, readPos);
                    // On a short read, bb comes back only partly filled; callers must check its
                    // remaining bytes.
                    if (bytesRead != readSize) {
                        if (bytesRead > 0) {
                            // The channel read fewer bytes than requested.
                            int segments = bytesRead / blockSize;
                            int leftToRead = bytesRead - segments * blockSize;
                            ((Buffer) thisBuffer).rewind();
                            ((Buffer) thisBuffer).limit(leftToRead);
                            ((Buffer) bb).position(bb.position() - leftToRead);

                            BoxUtils.transfer(bb, thisBuffer);
                            blockIndex += segments;
                        }
                        bb.position();
                        return;
                    }
                    blockIndex += toRead;
                } finally {
                    ((Buffer) bb).limit(oldLimit);
                }
            }
            // Read to current block to fill remaining ByteBuffer.
            ensureAvailable(bb.remaining());
            BoxUtils.transfer(thisBuffer, bb);
        }
        bb.position();
    }

    public final long position() {
        // capacity / 2 equals blockSize, so this is blockIndex * 512 plus the offset in the
        // window.
        return blockIndex * buffer.capacity() / 2L + buffer.position();
    }
}
