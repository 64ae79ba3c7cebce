package app.storage.docs;

import fat.FileRoot;
import storage.file.FileNode;

import java.io.File;

/**
 * A root backed by the normal File API.  Used when the directory can be listed and
 * {@link android.os.Environment#isExternalStorageManager()} has been granted or is not required.
 */
public final class FileBackedRoot extends LocalFile implements FileRoot {
	public FileBackedRoot(SafVolume fileSystem, String name, File descriptor) {
		super(fileSystem, null, name, descriptor);
	}

	@Override
	public final String getName() {
		// Always named by the separator, not by the document id it was built with.
		return FileNode.SEPARATOR;
	}
}
