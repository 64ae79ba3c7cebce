/*
 * Declares access to an underlying file descriptor; getting it may fail with IOException.
 */
package storage.file;

import java.io.FileDescriptor;
import java.io.IOException;

public interface FileDescriptorSource {
	FileDescriptor getFileDescriptor() throws IOException;
}
