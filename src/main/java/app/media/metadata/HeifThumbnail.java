/*
 * Holds a thumbnail item as a standalone HEIF image in memory. The bytes exist only after
 * setContext runs: it reads the item's extent from the file, checks the bounds and the 4-byte
 * length prefix, writes that one sample through MediaMuxer into a temporary file descriptor and
 * reads the finished file back into data. Until then, or if a step fails and is logged, readBytes
 * returns null and getSize returns 0.
 */
package app.media.metadata;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.logging.Level;

import app.mp4.box.ByteRange;
import storage.file.DataSource;
import storage.file.FileNode;
import app.log.LogUtil;

public final class HeifThumbnail implements ContextAware, DataSource {

  public final MediaFormat format;
  public final FileNode file;
  public final ByteRange extent;

  public byte[] data;

  public HeifThumbnail(FileNode file, ByteRange extent, MediaFormat format) {
    this.file = file;
    this.extent = extent;
    this.format = format;
  }

  @Override
  public final byte getSourceType() {
    return 1;
  }

  @Override
  public final byte[] readBytes() {
    return data;
  }

  @Override
  public final FileDescriptor getFileDescriptor() {
    return null;
  }

  @Override
  public final ReadableByteChannel openChannel() {
    return null;
  }

  @Override
  public final int getMode() {
    return 0;
  }

  @Override
  public final long getSize() {
    return data == null ? 0 : data.length;
  }

  @Override
  public final void setContext(Context context) {
    final ByteRange extent = this.extent;
    try (FileChannel c = file.openReadChannel()) {
      final long fileSize = c.size();
      // The check subtracts rather than adding offset and size, so large values can't wrap around;
      // for a 1000-byte file an extent at 900 of size 200 fails since 200 > 100.
      if (extent.size < 0 || extent.offset < 0 || extent.offset > fileSize
          || extent.size > fileSize - extent.offset) {
        throw new IOException("Thumbnail extent outside of file");
      }
      ByteBuffer inputBuffer = ByteBuffer.allocate(extent.size);
      c.read(inputBuffer, extent.offset);
      // flip exposes only the bytes actually read, from 0 up to the read count.
      inputBuffer.flip();
      if (inputBuffer.remaining() < Integer.BYTES) {
        throw new IOException("Thumbnail extent too short");
      }
      // Parse 4 byte length prefixed NAL unit
      int length = inputBuffer.getInt();
      // After getInt the position is 4, so length must fit in the bytes that follow the prefix.
      if (length < 0 || length > inputBuffer.remaining()) {
        throw new IOException("Invalid NAL unit length " + length);
      }
      // The muxer writes into an in-memory file on Android R and up, else into a cache file
      final FileDescriptor fd;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        fd = Os.memfd_create("thumb.heif", 0);
      } else {
        File outputFile = new File(context.getCacheDir(), "thumb.heif");
        RandomAccessFile outputStream = new RandomAccessFile(outputFile, "rw");
        // Truncates output left in the same cache file by an earlier call.
        outputStream.setLength(0L);
        fd = outputStream.getFD();
      }
      try {
        MediaMuxer mediaMuxer = new MediaMuxer(fd, MediaMuxer.OutputFormat.MUXER_OUTPUT_HEIF);
        try {
          int trackIndex = mediaMuxer.addTrack(format);
          mediaMuxer.start();
          MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
          // The sample starts after the 4 byte length prefix
          bufferInfo.set(4, length, 0L, 0);
          mediaMuxer.writeSampleData(trackIndex, inputBuffer, bufferInfo);
          mediaMuxer.stop();
          // Once stop returns the file is complete, so fstat gives its full size; the descriptor
          // is rewound so the read starts at the first byte.
          data = new byte[(int) Os.fstat(fd).st_size];
          Os.lseek(fd, 0L, OsConstants.SEEK_SET);
          Os.read(fd, data, 0, data.length);
        } finally {
          mediaMuxer.release();
        }
      } finally {
        Os.close(fd);
      }
    } catch (ErrnoException | IOException e) {
      LogUtil.log(Level.SEVERE, "HeifThumb", "creatingThumb", e);
    }
  }
}
