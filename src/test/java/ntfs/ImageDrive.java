package ntfs;

import buffers.RandomAccessSource;
import buffers.SourceListener;
import fat.OpenMode;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import usb.transfer.CommandBlock;

/** Test helper: a disk image file as the block source a volume mounts. */
final class ImageDrive implements RandomAccessSource {
    final FileChannel channel;

    private ImageDrive(FileChannel channel) {
        this.channel = channel;
    }

    static RandomAccessSource open(File image) throws IOException {
        return new ImageDrive(FileChannel.open(image.toPath(), StandardOpenOption.READ, StandardOpenOption.WRITE));
    }

    @Override
    public int read(ByteBuffer dst, long position) {
        try {
            int total = 0;
            while (dst.hasRemaining()) {
                int count = channel.read(dst, position + total);
                if (count <= 0) {
                    break;
                }
                total += count;
            }
            return total == 0 ? -1 : total;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public int writeTo(ByteBuffer buffer, long position, OpenMode mode) {
        try {
            int total = 0;
            while (buffer.hasRemaining()) {
                total += channel.write(buffer, position + total);
            }
            return total;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public long size() {
        try {
            return channel.size();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public int getBlockSize() {
        return 65536;
    }

    @Override
    public void truncate(long newLength) {
    }

    @Override
    public CommandBlock getMetadata() {
        return null;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public void setListener(SourceListener listener) {
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }
}
