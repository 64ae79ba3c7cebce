/*
 * Declares opening a writable channel that starts at a given byte position.
 */
package storage.file;

import java.nio.channels.WritableByteChannel;

public interface WritableChannelSource {
	WritableByteChannel openWritableChannel(long position);
}
