/*
 * Stands in for absent data. Mode 0 and size 0 report nothing, and any attempt to read bytes, open
 * a channel or get a descriptor fails with IOException "Null Pattern".
 */
package storage.file;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.channels.ReadableByteChannel;

public final class NullDataSource implements DataSource {
	@Override
	public final int getMode() {
		return 0;
	}

	@Override
	public final ReadableByteChannel openChannel() {
		// openChannel declares no checked exception, so the IOException escapes unchecked.
		throw sneakyThrow(new IOException("Null Pattern"));
	}

	@Override
	public final long getSize() {
		return 0;
	}

	@Override
	public final FileDescriptor getFileDescriptor() throws IOException {
		throw new IOException("Null Pattern");
	}

	@Override
	public final byte[] readBytes() throws IOException {
		throw new IOException("Null Pattern");
	}

	@Override
	public final byte getSourceType() {
		return TYPE_NULL;
	}

	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call sites, and the erased cast lets the
		// original IOException itself propagate.
		throw (T) thrown;
	}
}
