/*
 * Declares one way to open a readable byte channel over some data.
 */
package storage.file;

import java.nio.channels.ReadableByteChannel;

public interface ChannelSource {
	ReadableByteChannel openChannel();
}
