/*
 * Combines channel and file-descriptor access with a mode, a size, whole-content reads and a
 * one-byte source type, TYPE_FILE or TYPE_NULL, with a shared NULL_SOURCE instance.
 */
package storage.file;

import java.io.IOException;

public interface DataSource extends ChannelSource, FileDescriptorSource {
	NullDataSource NULL_SOURCE = new NullDataSource();
	byte TYPE_FILE = 1;
	byte TYPE_NULL = 2;

	int getMode();

	long getSize();

	byte[] readBytes() throws IOException;

	byte getSourceType();
}
