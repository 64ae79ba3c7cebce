/*
 * Reads a file channel in chunks for ExoPlayer, staging the data in a buffer sized from the
 * channel's block size. Setup comes either from the FileNode constructor or from a caller that
 * uses setChannel and sets bytesRemaining itself. open() only announces the transfer, read()
 * refills the buffer whenever it drains, and close() closes the channel and ends the transfer.
 */
package app.thumbnail;

import android.net.Uri;

import buffers.RandomAccessSource;
import buffers.SectorDevice;

import storage.file.FileNode;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.FileDataSource.FileDataSourceException;

/**
 * A {@link BaseDataSource} that reads from a file channel.
 */
public final class FileChannelDataSource extends BaseDataSource {

    /**
     * Opens the node's channel and counts the whole channel size as remaining.
     */
    public FileChannelDataSource(FileNode source) throws IOException {
        super(false);
        setChannel(source.openReadChannel());
        this.bytesRemaining = channel.size();
    }

    public FileChannelDataSource() {
        super(false);
    }

    public FileChannel channel;
    public ByteBuffer buffer;
    /**
     * Bytes still unread in the channel, not counting those already in buffer; read() returns -1
     * once both reach zero.
     */
    public long bytesRemaining;

    public final void setChannel(FileChannel channel) {
        this.channel = channel;
        int blockSize;
        boolean bufferDirect;
        // Channels that expose a block size get a buffer of that size, and their read-only flag
        // decides whether that buffer is direct.
        if(channel instanceof RandomAccessSource){
            RandomAccessSource brc = (RandomAccessSource) channel;
            blockSize = brc.getBlockSize();
            bufferDirect = brc.isReadOnly();
        }
        else {
            // Other channels get a direct buffer of 131072 bytes (64 * 2048).
            blockSize = 64 * 2048;
            bufferDirect = true;
        }
        this.buffer = SectorDevice.allocateBuffer(blockSize, bufferDirect);
        // Start empty so the first read fills the buffer
        buffer.limit(buffer.position());
    }

    @Override
    public final long open(DataSpec dataSpec) {
        // ContentUriDataSource sets the channel, position and bytesRemaining itself; opening only
        // reports the transfer.
        transferInitializing(dataSpec);
        transferStarted(dataSpec);
        return bytesRemaining;
    }

    @Override
    public final int read(byte[] target, int offset, int length) throws FileDataSourceException {
        if(length == 0) return 0;
        // End of data: nothing is left in the channel and nothing is buffered.
        if(bytesRemaining + buffer.remaining() == 0) return -1;
        if(!buffer.hasRemaining()){
            buffer.clear();
            try {
                int num = channel.read(buffer);
                // Flipping exposes the bytes just read; bytesRemaining drops by that amount, e.g.
                // 131072 remaining minus 131072 read leaves 0.
                if(num > 0){
                    buffer.flip();
                    bytesRemaining -= num;
                }
            } catch (IOException e) {
                throw new FileDataSourceException(e, 2000);
            }
        }
        // Copies at most what is buffered, so a call may return fewer bytes than requested even
        // before the end.
        int num = Math.min(length, buffer.remaining());
        buffer.get(target, offset, num);
        if (num > 0) bytesTransferred(num);
        return num;
    }

    @Override
    public final Uri getUri() {
        // No URI is kept here; ContentUriDataSource reports its own URI.
        return null;
    }

    @Override
    public final void close() throws IOException {
        try {
            if (channel != null) {
                channel.close();
            }
        } finally {
            // The channel is cleared and transferEnded() runs even if close() throws.
            channel = null;
            transferEnded();
        }
    }
}
