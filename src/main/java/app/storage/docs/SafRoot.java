/*
 * Root directory of a tree read through the Storage Access Framework: a directory entry of size
 * zero whose name is always the separator.
 */
package app.storage.docs;

import android.provider.DocumentsContract;

import fat.FileRoot;
import storage.file.FileNode;

public final class SafRoot extends UriDocumentFile implements FileRoot {
	public SafRoot(SafVolume parent, String name, long lastModified) {
		super(parent, null, name, lastModified, 0L, DocumentsContract.Document.MIME_TYPE_DIR);
	}

	@Override
	public final String getName() {
		return FileNode.SEPARATOR;
	}
}
