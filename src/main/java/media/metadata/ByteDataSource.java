/*
 * Exposes an in-memory byte array as a DataSource. readBytes returns the same array with no copy,
 * and getSize returns its length. Channel and file-descriptor access are not supported and throw
 * IOException.
 */
package media.metadata;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.channels.ReadableByteChannel;
import storage.file.DataSource;

public final class ByteDataSource implements DataSource {
	public final byte[] data;
	
	public ByteDataSource(byte[] src) {
		data = src;
	}
	
	@Override
	public final int getMode() {
		return 0;
	}
	
	@Override
	public final ReadableByteChannel openChannel() {
		// The checked IOException is thrown through sneakyThrow, because openChannel does not
		// declare it.
		throw sneakyThrow(new IOException("Not Implemented"));
	}
	
	@Override
	public final long getSize() {
		return data.length;
	}
	
	@Override
	public final FileDescriptor getFileDescriptor() throws IOException {
		throw new IOException("Not Implemented");
	}
	
	@Override
	public final byte getSourceType() {
		return 2;
	}
	
	@Override
	public final byte[] readBytes() {
		return data;
	}
	
	@Override
	public final String toString() {
		return "ByteDataSource len=" + data.length;
	}
	
	// throws a checked exception from a method that does not declare it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast to T lets the compiler accept a checked Throwable here; the declared
		// return type is never reached.
		throw (T) thrown;
	}
}
