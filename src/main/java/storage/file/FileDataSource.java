/*
 * Adapts a FileNode to DataSource. Size, channel and file descriptor come straight from the node.
 * readBytes loads the whole file into memory and refuses anything over MAX_BUFFER_SIZE.
 */
package storage.file;



import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

public final class FileDataSource implements DataSource {

	/**
	 * 64 MiB, that is 67,108,864 bytes; anything larger is refused so the int cast in readBytes
	 * cannot overflow.
	 */
	private static final int MAX_BUFFER_SIZE = 64 * 1024 * 1024;

	public final FileNode file;

	public FileDataSource(final FileNode file) {
		this.file = file;
	}

	@Override
	public final int getMode() {
		// Mode 1 when the node can hand out a file descriptor, 2 otherwise; NullDataSource reports
		// 0.
		return file instanceof FileDescriptorSource ? 1 : 2;
	}

	@Override
	public final ReadableByteChannel openChannel() {
		return file.openReadChannel();
	}

	@Override
	public final long getSize() {
		return file.getLength();
	}

	@Override
	public final FileDescriptor getFileDescriptor() throws IOException {
		// Null when the wrapped node is not a FileDescriptorSource.
		return file instanceof FileDescriptorSource fileDescriptorSource ? fileDescriptorSource.getFileDescriptor() : null;
	}

	@Override
	public final String toString() {
		return "FileProvider{" + "file=" + file.getName() + "}";
	}

	@Override
	public final byte[] readBytes() throws IOException {
		FileChannel channel = file.openReadChannel();
		if (channel instanceof FileChannel) { FileChannel fc = channel; try {
			// The size check comes before the narrowing cast, so a 100,000,000-byte file throws
			// instead of being truncated to an int.
			long size = fc.size();
			if (size > MAX_BUFFER_SIZE) throw new IOException("File exceeds MAX size for byte[]");
			return fat.FsUtils.readFully(fc, (int) size);
			} finally { fc.close(); }
		} else {
			try (var baos = new ByteArrayOutputStream(8192 * 4)) {
				byte[] buffer = new byte[8192 * 4];
				ByteBuffer bb = ByteBuffer.wrap(buffer);
				int r;
				while ((r = channel.read(bb)) > 0) {
					baos.write(buffer, 0, r);
					if (baos.size() > MAX_BUFFER_SIZE)
						throw new IOException("File exceeds MAX size for byte[]");
				}
				return baos.toByteArray();
			} finally {
				channel.close();
			}
		}
	}

	@Override
	public final byte getSourceType() {
		return TYPE_FILE;
	}
}
