/*
 * Exposes a document tree granted through the Storage Access Framework as a FatFileSystem. The
 * constructor turns the tree's document ID into a local root directory and a label, and decides
 * once whether the tree is writable. sync must run before anything that reads root: it picks
 * either a SafRoot queried through the ContentResolver or a FileBackedRoot using the File API, and
 * it registers the change observer and unmount receiver that getError later unregisters.
 * readChildren lists either kind of entry, and checkChannelAccess opens read or write channels,
 * creating missing documents first.
 */
package app.storage.docs;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.system.ErrnoException;
import android.system.Os;
import android.system.StructStatVfs;
import android.text.TextUtils;

import com.lorsalor.android.fs.LorsalorStorageVolume;

import receivers.Attribute;

import androidx.core.content.ContextCompat;

import app.log.LogUtil;

import fat.AbstractFatFile;
import fat.FatFileSystem;
import fat.OpenMode;
import storage.file.FileNode;
import storage.file.FileSystemType;

import observer.VolumeObserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.logging.Level;

/**
 * File system for a directory tree accessed through the Storage Access Framework.
 */
public final class SafVolume extends FatFileSystem {

	public static final AbstractSafEntry[] EMPTY_FILES = {};

	public final String logTag = SafVolume.class.getSimpleName();

	/**
	 * Column order is fixed: readChildren reads ID, last modified, size and MIME type by indices 0
	 * to 3.
	 */
	public static final String[] CHILD_PROJECTION = {
		DocumentsContract.Document.COLUMN_DOCUMENT_ID,
		DocumentsContract.Document.COLUMN_LAST_MODIFIED,
		DocumentsContract.Document.COLUMN_SIZE,
		DocumentsContract.Document.COLUMN_MIME_TYPE,
	};
	public final boolean readOnly;
	public final ContentResolver resolver;
	public final Context context;
	public final String treeDocId;
	public final Uri treeUri;
	public final File rootDir;

	public AbstractSafEntry root;

	public Attribute volumeReceiver;
	public VolumeObserver observer;

	/**
	 * Opens the document tree {@code aTreeUri} on the given volume.
	 */
	public SafVolume(final Context aContext, final Uri aTreeUri, final LorsalorStorageVolume aVolume, boolean aReadOnly) {
		// A value of -1 stops sync from registering listeners and lifts the observer requirement
		// that checkChannelAccess applies to reads.
		volumeSize = aVolume.parseVolumeId();
		context = aContext;
		resolver = aContext.getContentResolver();
		treeUri = aTreeUri;
		treeDocId = DocumentsContract.getTreeDocumentId(aTreeUri);
		// Finds the part after the first colon: "primary:Download" gives "Download" and a label of
		// the volume label followed by " /Download", while "primary:" gives null and the whole
		// volume; without a colon the whole ID counts as relative.
		int i = treeDocId.indexOf(':');
		if (++i < treeDocId.length()) {
			if (i + 1 < treeDocId.length() && treeDocId.charAt(i + 1) == ':') {
				i++;
			}
		}
		final String relative = i == treeDocId.length() ? null : treeDocId.substring(i);

		final File internalVolume = aVolume.getDir();
		final String volumeLabel = aVolume.getVolumeLabel(aContext);

		final String name;
		final File dir;
		if (relative == null) {
			name = volumeLabel;
			dir = internalVolume;
		} else {
			name = volumeLabel + " /" + relative;
			dir = new File(internalVolume, relative);
		}
		//determine root file volume
		rootDir = dir;
		label = name;

		boolean w;
		if (aReadOnly) {
			w = false;
		} else {
			final Uri uri = DocumentsContract.buildDocumentUriUsingTree(aTreeUri,
				treeDocId);
			// For the primary tree below API 29, writability follows the legacy storage
			// permission, which needs no runtime grant below API 23.
			if (uri.getPath().startsWith("/tree/primary:") && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
				w = Build.VERSION.SDK_INT < Build.VERSION_CODES.M
					|| ContextCompat.checkSelfPermission(aContext, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
			} else {
				w = false;
				// Otherwise a write URI grant is required, and the provider's MIME type and flags
				// then decide.
				if (aContext.checkCallingOrSelfUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
					== PackageManager.PERMISSION_GRANTED) {
					ContentResolver resolver = aContext.getContentResolver();
					int flags = 0;
					String string = null;
					Cursor c = null;
					try {
						c = resolver.query(uri, new String[] {
							DocumentsContract.Document.COLUMN_MIME_TYPE //document mimetype
						}, null, null, null);
						if (c != null && c.moveToFirst() && !c.isNull(0)) {
							string = c.getString(0); //document mimetype
						}
					} catch (Exception aEx) {
						// Query failures are swallowed, leaving the MIME type null and the flags
						// 0, which keeps the volume read-only.
						aEx.toString();
					} finally {
						if (c != null) {
							try {
								c.close();
							} catch (RuntimeException aEx) {
								throw aEx;
							} catch (Exception aIgnored) {
							}
						}
					}
					resolver = aContext.getContentResolver();
					try {
						c = resolver.query(uri, new String[] {
							DocumentsContract.Document.COLUMN_FLAGS //document flags
						}, null, null, null);
						if (c != null && c.moveToFirst() && !c.isNull(0)) {
							flags = (int) c.getLong(0); //document flags
						}
					} catch (Exception aEx) {
						aEx.toString();
					} finally {
						if (c != null) {
							try {
								c.close();
							} catch (RuntimeException r) {
								throw r;
							} catch (Exception aIgnored) {
							}
						}
					}
					// Writable when the document supports deletion, is a directory that supports
					// creating children, or supports writing; an empty MIME type keeps it
					// read-only whatever the flags.
					if (!TextUtils.isEmpty(string)) {
						if ((flags & DocumentsContract.Document.FLAG_SUPPORTS_DELETE) != 0 ||
							DocumentsContract.Document.MIME_TYPE_DIR.equals(string) && (flags
								& DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE) != 0) {
							w = true;
						} else if (!TextUtils.isEmpty(string) && (flags
							& DocumentsContract.Document.FLAG_SUPPORTS_WRITE) != 0) {
							w = true;
						}
					}
				}
			}
		}
		readOnly = !w;
	}

	/**
	 * Opens and closes the root document so that an unreadable tree surfaces as the exception from
	 * openDocument; root must already have been set by sync.
	 */
	public final void verifyReadable() throws IOException {
		final ParcelFileDescriptor descriptor = root.openDocument("r", null);
		if (descriptor != null) {
			descriptor.close();
		}
	}

	public final Uri createEntry(AbstractSafEntry entry, String aMimetype) throws IOException {
		final AbstractSafEntry parent = (AbstractSafEntry) entry.getParentFile();
		Uri uri = null;
		Exception error = null;
		try {
			// A null MIME type, as passed from checkChannelAccess, is handed to the provider
			// unchanged.
			uri = DocumentsContract.createDocument(resolver, parent.getDocumentUri(),
				aMimetype, entry.getName());
		} catch (Exception ex) {
			error = ex;
		}
		if (uri == null) {
			throw new IOException("Create failed :" +  entry.getPath(), error);
		}
		// The provider may return a different document ID from the one derived from the name, so
		// the entry adopts it before being cached under its key.
		entry.refresh();
		String s = DocumentsContract.getDocumentId(uri);
		if (!s.equals(entry.path)) {
			LogUtil.log(Level.WARNING, "DocumentId mismatch: " + entry.path + " " + s);
			entry.path = s;
		}
		cacheChild((AbstractFatFile) entry);
		return uri;
	}

	@Override
	public AbstractFatFile createChild(AbstractFatFile parent, String name) {
		return ((AbstractSafEntry) parent).createChild(name);
	}

	@Override
	public boolean usesLongNames() {
		return true;
	}

	@Override
	public boolean isReadOnly() {
		return readOnly;
	}

	@Override
	public boolean isOpen() {
		return false;
	}

	@Override
	public int getBlockSize() {
		return 512;
	}

	@Override
	public Object getHandle() {
		return treeDocId;
	}

	@Override
	public AbstractFatFile[] readChildren(AbstractFatFile d) {
		try {
			if (d instanceof UriDocumentFile) {
				final UriDocumentFile docFile = (UriDocumentFile) d;
				final Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, docFile.path);
				Cursor c = null;
				try {
					c = resolver.query(children, CHILD_PROJECTION, null, null, null);
					// A null cursor skips to the EMPTY_FILES return at the end.
					if (c != null) {
						// The array is sized by the cursor count and filled by cursor position, so
						// each row lands at its own index.
						final UriDocumentFile[] result = new UriDocumentFile[c.getCount()];
						if (result.length > 0) {
							while (c.moveToNext()) {
								final String docId = c.getString(0);
								result[c.getPosition()] = new UriDocumentFile(this, docFile, docId, c.getLong(1), c.getLong(2), c.getString(3));
							}
						}
						return result;
					}
				} catch (Exception error) {
					// verifyReadable runs first so that an unreadable root throws its own
					// exception ahead of the wrapped query error.
					verifyReadable();
					throw new IOException(error);
				} finally {
					if (c != null) {
						c.close();
					}
				}
			} else if (d instanceof LocalFile) {
				final LocalFile localFile = (LocalFile) d;
				final File[] listFiles = localFile.file.listFiles();
				// A directory that cannot be listed yields EMPTY_FILES.
				if (listFiles != null) {
					// Child paths are joined as in resolveChildPath, so "primary:" plus "a.txt"
					// gives "primary:a.txt".
					String path = localFile.path;
					if (path.charAt(path.length() - 1) != ':') {
						path += "/";
					}
					final AbstractSafEntry[] result = new LocalFile[listFiles.length];
					for (int i = 0; i < listFiles.length; i++) {
						final File file = listFiles[i];
						result[i] = new LocalFile(this, localFile, path + file.getName(), file);
					}
					return result;
				}
			} else {
				throw new IllegalArgumentException(d.getClass().getName());
			}
			return EMPTY_FILES;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	@Override
	public IOException getError() {
		// Listeners are released only once, because observer is cleared; the receiver is
		// unregistered only together with the observer. The result of super.getError is discarded,
		// and null is always returned.
		if (observer != null) {
			resolver.unregisterContentObserver(observer);
			observer = null;
			if (volumeReceiver != null) {
				context.unregisterReceiver(volumeReceiver);
				volumeReceiver = null;
			}
		}
		super.getError();
		return null;
	}

	@Override
	public void sync() throws IOException {
		final Uri uri = treeUri;
		final String docId = treeDocId;
		final File dir = rootDir;
		// The SAF reader is used when the local directory is missing, cannot be listed, or, from
		// API 30, all-files access is not granted; its root carries the tree document's
		// last-modified time.
		if (dir == null ||
			dir.listFiles() == null ||
			(Build.VERSION.SDK_INT >= 30 && !Environment.isExternalStorageManager())) {
			LogUtil.log(Level.INFO, "Using SAF Reader");
			final Uri result = DocumentsContract.buildDocumentUriUsingTree(uri, docId);
			final Cursor c = resolver.query(result, new String[] {
				DocumentsContract.Document.COLUMN_LAST_MODIFIED
			}, null, null, null);
			try {
				if (c != null && c.moveToNext()) {
					root = new SafRoot(this, docId, c.getLong(0));
				} else {
					// A null or empty cursor fails the sync and leaves root unchanged.
					throw new IOException("Failed to query root document");
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
		} else {
			LogUtil.log(Level.INFO, "Using File Backed Reader");
			root = new FileBackedRoot(this, docId, dir);
		}
		// Listen for changes to the tree
		if (volumeSize != -1) {
			// The observer watches only the tree URI itself, since notifyForDescendants is false,
			// and runs on the main thread's handler.
			observer = new VolumeObserver(this, new Handler(Looper.getMainLooper()), 3);
			resolver.registerContentObserver(uri, false, observer);
			// Listen for the volume being unmounted
			if (dir != null) {
				volumeReceiver = new Attribute(4, this);
				IntentFilter intentFilter = new IntentFilter("android.intent.action.MEDIA_UNMOUNTED");
				// The unmount broadcast carries a file URI, so the filter needs the "file" scheme
				// in order to match it.
				intentFilter.addDataScheme("file");
				context.registerReceiver(volumeReceiver, intentFilter);
			}
		}
	}

	@Override
	public FileNode getRoot() {
		return root;
	}

	@Override
	public FileSystemType getVolume() {
		return FileSystemType.SAF;
	}

	@Override
	public FileChannel checkChannelAccess(AbstractFatFile d, OpenMode option) {
		try {
			super.checkChannelAccess(d, option);
			final AbstractSafEntry entry = (AbstractSafEntry) d;
			if (option == OpenMode.READ) {
				// Local files are opened through the File API, without the existence and observer
				// checks.
				if (entry instanceof LocalFile) {
					return ((LocalFile) entry).openReadChannel();
				}
				// A read fails when the document is gone, or when listeners should be registered
				// but are not, as before sync or after getError.
				final boolean otherDocFile = !entry.exists() || volumeSize != -1 && observer == null;
				if (otherDocFile) {
					throw new FileNotFoundException(entry.getPath());
				}
				try {
					final Uri documentUri = entry.getDocumentUri();
					try {
						final InputStream in = context.getContentResolver().openInputStream(documentUri);
						// Only a FileInputStream yields a channel; any other stream is closed
						// before the failure is thrown.
						if (in instanceof FileInputStream) {
							return ((FileInputStream) in).getChannel();
						}
						if (in != null) {
							in.close();
						}
						throw new IOException("InputStream not FileInputStream");
					} catch (IllegalArgumentException aEx) {
						throw new IOException(aEx);
					}
				} catch (IllegalArgumentException aEx) {
					verifyReadable();
					throw new IOException(aEx);
				}
			}
			final Uri documentUri;
			// An existing document first lets the entry prepare for writing; a missing one is
			// created with a null MIME type, and its new URI is used.
			if (d.exists()) {
				entry.prepareWrite();
				documentUri = entry.getDocumentUri();
			} else {
				documentUri = createEntry(entry, null);
			}
			try {
				final OutputStream out = context.getContentResolver().openOutputStream(documentUri);
				if (out instanceof FileOutputStream) {
					return ((FileOutputStream) out).getChannel();
				}
				if (out != null) {
					out.close();
				}
				throw new IOException("OutputStream not FileOutputStream");
			} catch (IllegalArgumentException aEx) {
				throw new IOException(aEx);
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	@Override
	public long getFreeSpace() {
		long l = 0L;
		final File file = rootDir;
		if (file != null) {
			l = file.getFreeSpace();
		}
		// A zero from the File API, including when rootDir is null, falls back to fstatvfs on the
		// root document: available blocks times block size, so 1000 blocks of 4096 bytes give
		// 4096000. Any failure keeps 0.
		if (l == 0L) {
			try {
				final ParcelFileDescriptor descriptor = resolver.openFileDescriptor(root.getDocumentUri(), "r");
				final StructStatVfs vfs;
				try {
					vfs = Os.fstatvfs(descriptor.getFileDescriptor());
				} catch (Throwable t) {
					if (descriptor != null) {
						try {
							descriptor.close();
						} catch (Throwable _ig) {
							t.addSuppressed(_ig);
						}
					}
					throw t;
				}
				descriptor.close();
				l = vfs.f_bavail * vfs.f_bsize;
			} catch (IOException e) {
				// keep the value from the file
			} catch (ErrnoException e) {
				// keep the value from the file
			}
		}
		return l;
	}

	@Override
	public long getTotalSpace() {
		final File file = rootDir;
		long l = file != null ? file.getTotalSpace() : 0L;

		// Same fallback as getFreeSpace, but triggered by any value not above zero and using the
		// total block count.
		if (l <= 0L) {
			try {
				final ParcelFileDescriptor descriptor = resolver.openFileDescriptor(root.getDocumentUri(), "r");
				try {
					final StructStatVfs vfs = Os.fstatvfs(descriptor.getFileDescriptor());
					l = vfs.f_blocks * vfs.f_bsize;
					descriptor.close();
				} catch (Throwable t) {
					if (descriptor != null) {
						try {
							descriptor.close();
						} catch (Throwable _ig) {
							t.addSuppressed(_ig);
						}
					}
					throw t;
				}
			} catch (IOException e) {
				// keep the value from the file
			} catch (ErrnoException e) {
				// keep the value from the file
			}
		}
		return l;
	}

	// Rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast lets checked exceptions leave readChildren and checkChannelAccess,
		// which declare none.
		throw (T) thrown;
	}
}
