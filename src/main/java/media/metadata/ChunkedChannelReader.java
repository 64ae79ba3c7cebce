/*
 * Serves random-access reads from a file channel through one buffer two blocks long, so a caller
 * can read a few bytes across a block boundary without a reload. seek maps a position to a block
 * and reuses the loaded pair when it can. When the target is two blocks ahead it slides the window
 * forward by one block; otherwise it reloads. getPosition, skip, ensureAvailable and read all work
 * through seek and the buffer's position. Callers read straight from the buffer that getBuffer
 * returns, so its position and byte order are state shared with them.
 */
package media.metadata;

import androidx.emoji2.text.w_2;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class ChunkedChannelReader implements SeekableReader {
    public final ByteBuffer buffer;
    public final int blockSize;
    public FileChannel channel;
    public long channelSize;
    /**
     * Long.MIN_VALUE marks that no block is loaded: no target block can equal it or its successor,
     * so the next seek always reads from the channel.
     */
    public long currentBlock = Long.MIN_VALUE;

    public ChunkedChannelReader(int blockSize, boolean direct) {
        this.blockSize = blockSize;
        int capacity = blockSize * 2;
        this.buffer = direct ? ByteBuffer.allocateDirect(capacity) : ByteBuffer.allocate(capacity);
    }

    public ChunkedChannelReader(FileChannel fileChannel, int blockSize, boolean direct) {
        this(blockSize, direct);
        setChannel(fileChannel);
        // Loads the first two blocks so the buffer is readable straight after construction.
        seek(0L);
    }

    public final void setChannel(FileChannel fileChannel) {
        try {
            this.channel = fileChannel;
            this.channelSize = fileChannel.size();
            // Resetting the block index forces the next seek to read from the new channel instead
            // of reusing bytes from the previous one.
            this.currentBlock = Long.MIN_VALUE;
            this.buffer.clear();
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public final long getSize() {
        return this.channelSize;
    }

    @Override
    public final boolean seek(long position) {
        try {
            int size = this.blockSize;
            long blockLength = size;
            long targetBlock = position / blockLength;
            long current = this.currentBlock;
            ByteBuffer byteBuffer = this.buffer;
            // the buffer holds the current block and the one after it
            if (current != targetBlock && current + 1 != targetBlock) {
                // When the target is two blocks ahead and the first block is full, the first block
                // is dropped by compacting the second to the front, and only the new block is read
                // into the back half. Example with blockSize 8192: current 3, seek to 41000 gives
                // target 5; block 4 moves to the front, currentBlock becomes 4 and block 5 is read
                // from 40960.
                if (targetBlock == 2 + current && byteBuffer.limit() >= size) {
                    byteBuffer.position(size);
                    byteBuffer.compact();
                    long nextBlock = this.currentBlock + 1;
                    this.currentBlock = nextBlock;
                    targetBlock = nextBlock + 1;
                } else {
                    // Any other jump discards the buffer and reads up to two blocks starting at
                    // the target block.
                    byteBuffer.clear();
                    this.currentBlock = targetBlock;
                }
                // A read that returns zero or end-of-stream leaves nothing remaining and reports
                // failure.
                if (this.channel.read(byteBuffer, targetBlock * blockLength) <= 0) {
                    byteBuffer.position(byteBuffer.limit());
                    return false;
                }
                byteBuffer.flip();
            }
            // An offset equal to the limit is accepted and positions at the end of the loaded
            // data; anything past it fails with nothing remaining.
            int offset = (int) (position - (this.currentBlock * blockLength));
            if (offset <= byteBuffer.limit()) {
                byteBuffer.position(offset);
                return true;
            }
            byteBuffer.position(byteBuffer.limit());
            return false;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public final void close() {
        try {
            this.channel.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public final boolean skip(long distance) {
        return seek(getPosition() + distance);
    }

    @Override
    public final ByteBuffer getBuffer() {
        return this.buffer;
    }

    /**
     * Only sizes up to one block can be guaranteed, since the window is two blocks and the
     * position may sit anywhere in the first. Seeking to position plus size makes seek slide or
     * reload the window so both ends are loaded, or fail at end of data; the second seek then
     * returns to the original position.
     */
    @Override
    public final boolean ensureAvailable(int size) {
        if (size <= this.blockSize) {
            if (this.buffer.remaining() < size) {
                long position = getPosition();
                if (!seek(position + ((long) size))) {
                    return false;
                }
                seek(position);
            }
            return true;
        }
        return false;
    }

    @Override
    public final void read(ByteBuffer target) {
        ByteBuffer source = this.buffer;
        w_2.l(source, target);
        while (target.hasRemaining()) {
            if (!seek(getPosition()) || !source.hasRemaining()) {
                break;
            }
            w_2.l(source, target);
        }
    }

    @Override
    public final long getPosition() {
        // The absolute position is the window's first-block offset plus the buffer position.
        return (this.currentBlock * this.blockSize) + ((long) this.buffer.position());
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
