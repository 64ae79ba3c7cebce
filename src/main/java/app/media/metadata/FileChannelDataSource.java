/*
 * Adapts a FileChannel to MediaDataSource so platform media readers can fetch bytes by absolute
 * position; size and close pass straight to the channel.
 */
package app.media.metadata;

import android.media.MediaDataSource;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * A MediaDataSource that reads from a FileChannel
 */
public final class FileChannelDataSource extends MediaDataSource {

  public final FileChannel source;

  public FileChannelDataSource(FileChannel source) {
    this.source = source;
  }

  @Override
  public final int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
    ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
    // Position and limit confine the read to buffer[offset, offset + size); the channel's own
    // position is left unchanged by this positional read.
    byteBuffer.position(offset);
    byteBuffer.limit(offset + size);
    return source.read(byteBuffer, position);
  }

  @Override
  public final long getSize() throws IOException {
    return source.size();
  }

  @Override
  public final void close() throws IOException {
    source.close();
  }
}
