/*
 * Base entry of a Storage Access Framework volume, where the path field holds the document ID and
 * everything else derives from it. The document URI joins it with the volume's tree URI, and the
 * displayed path, name, key and hash code are parsed from it. Delete and move hold the volume's
 * lock for the parent directory around the provider call, and update the volume's child cache only
 * after that call succeeds.
 */
package app.storage.docs;

import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import fat.AbstractFatFile;
import fat.FatFileSystem;
import io.pipe.ProgressCallback;
import storage.file.FileDescriptorSource;
import storage.file.FileNode;

import java.io.FileNotFoundException;
import java.io.IOException;

public abstract class AbstractSafEntry extends AbstractFatFile implements UriDescriptorSource, FileDescriptorSource {
	/**
	 * Document ID such as "primary:Music/a.mp3"; setName and SafVolume.createEntry rewrite it,
	 * which changes equality and the hash code.
	 */
	public String path;

	public AbstractSafEntry(SafVolume fileSystem, AbstractSafEntry parent, String path) {
		super(fileSystem, parent, Long.MIN_VALUE);
		this.path = path;
	}

	public void refresh() throws IOException {
		// no op
	}

	public void prepareWrite() {
		// no op
	}

	@Override
	public final boolean isSkippedInListings() {
		return false;
	}

	@Override
	public final void setLastModified(long last) {
		// not supported
	}

	/**
	 * Creates an entry named {@code name} inside this directory.
	 */
	public abstract AbstractSafEntry createChild(String name);

	@Override
	public final FatFileSystem getFileSystem() {
		return (SafVolume) fileSystem;
	}

	@Override
	public final AbstractFatFile getParentFile() {
		return (AbstractSafEntry) parent;
	}

	public final Uri getDocumentUri() {
		return DocumentsContract.buildDocumentUriUsingTree(
			((SafVolume) fileSystem).treeUri, path);
	}

	// Deletes the document; a directory must be empty
	@Override
	public void delete() {
		try {
			checkWritable();
			if (exists()) {
				if (isDirectory()) {
					final AbstractFatFile[] files = listFiles(null);
					// A null listing counts as empty, so only a listing with entries blocks
					// deletion.
					if (files != null && files.length != 0) {
						throw new IOException("Can not delete.  Directory not empty: " + getPath());
					}
				}
				final SafVolume vol = (SafVolume) fileSystem;
				final AbstractSafEntry parent = (AbstractSafEntry) getParentFile();

				final Object stream = vol.acquireLock(parent);
				try {
					IOException error = null;
					synchronized (stream) {
						try {
							// A false return and any exception both become one IOException thrown
							// inside the lock, so the cache stays untouched while the finally
							// block still releases the lock.
							if (!DocumentsContract.deleteDocument(vol.resolver, getDocumentUri())) {
								error = new IOException("Delete failed " + getPath());
							}
						} catch (Exception e) {
							error = new IOException("Delete failed " + getPath(), e);
						}
						if (error != null) {
							throw error;
						}
						vol.removeCacheChild(parent, this);
					}
				} finally {
					vol.releaseLock(parent);
				}
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	@Override
	public void setName(String name) throws IOException {
		super.setName(name);
		// Only an existing document is renamed on the provider; for one not yet created, only the
		// local name and path change.
		if (exists()) {
			final SafVolume vol = (SafVolume) fileSystem;
			// rename
			Uri uri = null;
			Exception e = null;
			try {
				uri = DocumentsContract.renameDocument(vol.resolver, getDocumentUri(), name);
			} catch (Exception ex) {
				e = ex;
			}
			if (uri == null) {
				throw new IOException("Rename failed: " + getName() + "->" + name, e);
			}
		}
		// The path is rebuilt from the parent and the new name, not taken from the returned URI:
		// parent "primary:Music" with "b.mp3" gives "primary:Music/b.mp3".
		path = ((AbstractSafEntry) parent).resolveChildPath(name);
	}

	public final String resolveChildPath(final String name) {
		final String result;
		// A path ending in ':' is a volume root, so "primary:" and "a" give "primary:a" while
		// "primary:Music" gives "primary:Music/a"; an empty path would make charAt throw.
		if (path.charAt(path.length() - 1) == ':') {
			result = path + name;
		} else {
			result = path + "/" + name;
		}
		return result;
	}

	@Override
	public final ParcelFileDescriptor openDescriptor(final String mode, final ProgressCallback callback) throws FileNotFoundException {
		// The instanceof test is also false for null, so a null callback opens the document
		// without a cancellation signal.
		final CancellationSignal cancellationSignal = callback instanceof ProgressCallback ? callback.signal : null;
		return openDocument(mode, cancellationSignal);
	}

	public abstract ParcelFileDescriptor openDocument(String mode, CancellationSignal cancellationSignal) throws FileNotFoundException;

	@Override
	public Uri getUri() {
		return getDocumentUri();
	}

	// Moves the document into the parent of the target entry
	@Override
	public final boolean moveTo(FileNode moved) {
		try {
			if (super.moveTo(moved)) {
				final SafVolume fileSystem = (SafVolume) this.fileSystem;
				final AbstractSafEntry target = (AbstractSafEntry) moved;
				// Below API 24 moveDocument does not exist, so the move is reported as failed even
				// though super.moveTo has already run.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					final AbstractSafEntry src = (AbstractSafEntry) getParentFile();
					final AbstractSafEntry dest = (AbstractSafEntry) target.getParentFile();
					if (src != null) {
						final Object stream = fileSystem.acquireLock(src);
						try {
							Uri document;
							synchronized (stream) {
								document = DocumentsContract.moveDocument(fileSystem.resolver,
									getDocumentUri(), src.getDocumentUri(), dest.getDocumentUri());
							}
							if (document == null) {
								return false;
							}
							fileSystem.removeCacheChild(src, this);
							fileSystem.cacheChild(target);
							return document != null;
						} catch (IllegalArgumentException e) {
							throw new IOException(e);
						}
						finally {
							fileSystem.releaseLock(src);
						}
					}
				}
			}
			return false;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	// Creates the document as a directory
	@Override
	public final void mkdir() throws IOException {
		// createEntry also refreshes the entry, adopts the provider's document ID if it differs,
		// and caches the entry.
		super.mkdir();
		((SafVolume) fileSystem).createEntry(this, DocumentsContract.Document.MIME_TYPE_DIR);
	}

	@Override
	public final boolean equals(Object o) {
		if (super.equals(o)) {
			return true;
		}
		if (o instanceof AbstractSafEntry) {
			return getKey().equals(((AbstractSafEntry) o).getKey());
		}
		return false;
	}

	@Override
	public final String getPath() {

		// Strips the volume prefix: "primary:Music/a" gives "/Music/a"; with no colon, indexOf
		// returns -1 and the whole path follows the slash.
		int index = path.indexOf(':');
		return "/" + path.substring(index + 1);
	}

	@Override
	public String getName() {
		// Takes the text after the last slash, or else after the colon, so "primary:Music/a" and
		// "primary:a" both give "a" and "primary:" gives an empty name.
		int index = path.lastIndexOf('/');
		if (index == -1) {
			index = path.lastIndexOf(':');
		}
		return path.substring(++index);
	}

	@Override
	public final Object getKey() {
		return path;
	}

	@Override
	public final int hashCode() {
		return path.hashCode();
	}

	@Override
	public final boolean isHidden() {
		return false;
	}
	
	@Override
	public final FileNode getParent() {
		return (AbstractSafEntry) parent;
	}

	// Rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is unchecked, so the original throwable is thrown unchanged; the
		// RuntimeException return type only lets callers write "throw sneakyThrow(t)".
		throw (T) thrown;
	}
}
