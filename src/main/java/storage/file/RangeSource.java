/*
 * Exposes length bytes from offset of a FileNode as a DataSource. It does this through a channel
 * that stops at the window's end, or through readBytes, which reads that channel into one array.
 */
package storage.file;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

/**
 * A window of a file as a DataSource: length bytes from offset (an embedded picture or preview).
 */
public final class RangeSource implements DataSource {

	public final FileNode file;
	public final long offset;
	public final int length;

	public RangeSource(FileNode file, long offset, int length) {
		this.file = file;
		this.offset = offset;
		this.length = length;
	}

	@Override
	public int getMode() {
		return 2;
	}

	@Override
	public ReadableByteChannel openChannel() {
		final FileChannel channel = file.openReadChannel();
		return new ReadableByteChannel() {
			long position = offset;

			@Override
			public int read(ByteBuffer dst) throws IOException {
				// Counts the bytes still inside the window, e.g. offset 100, length 50 and
				// position 130 give 20; at zero the channel reports end of stream.
				long left = offset + length - position;
				if (left <= 0) {
					return -1;
				}
				// The slice shares dst's content but has its own position, so dst is advanced by
				// hand after the positional read. That read leaves the channel's own position
				// alone.
				ByteBuffer window = dst.slice();
				window.limit((int) Math.min(window.remaining(), left));
				int read = channel.read(window, position);
				if (read > 0) {
					position += read;
					dst.position(dst.position() + read);
				}
				return read;
			}

			@Override
			public boolean isOpen() {
				return channel.isOpen();
			}

			@Override
			public void close() throws IOException {
				channel.close();
			}
		};
	}

	@Override
	public long getSize() {
		return length;
	}

	@Override
	public FileDescriptor getFileDescriptor() {
		return null;
	}

	@Override
	public byte[] readBytes() throws IOException {
		ByteBuffer buffer = ByteBuffer.allocate(length);
		try (ReadableByteChannel channel = openChannel()) {
			while (buffer.hasRemaining() && channel.read(buffer) > 0) {
				// read until the window is full or the file ends
			}
		}
		// A file shorter than the window ends the loop early, and the array is then cut to the
		// bytes read.
		return buffer.position() == length ? buffer.array() : java.util.Arrays.copyOf(buffer.array(), buffer.position());
	}

	@Override
	public byte getSourceType() {
		return TYPE_FILE;
	}
}
