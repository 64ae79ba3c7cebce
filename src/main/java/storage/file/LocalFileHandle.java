/*
 * Wraps a java.io.File as a FileNode so phone storage goes through the same tree code as other
 * volumes, such as FileLookup walks, listings and copies. Each method delegates to File, java.nio
 * or android.system.Os on the wrapped file. The only state is that File, which moveTo and setName
 * replace after a successful rename so the handle follows the file. Failures in methods without a
 * throws clause leave as undeclared IOExceptions through sneakyThrow.
 */
package storage.file;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import filter.FileNodeFilter;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;

/**
 * A FileNode over a java.io.File (phone storage).
 * The id is keyFactory's key (FileKeyFactory: the inode).
 */
public class LocalFileHandle implements FileNode, FileHolder, FileDescriptorSource {
	/**
	 * Shared by every handle, and getId asks it for a key on each call. Replacing it changes the
	 * ids of all handles, and nothing is cached here.
	 */
	public static support.ErrorReporter keyFactory = new support.ErrorReporter(8);

	public File file;

	public LocalFileHandle(File file) {
		this.file = file;
	}

	/**
	 * A read-only descriptor of its own, which the caller closes.
	 */
	public static FileDescriptor fileDescriptorOf(File file) throws IOException {
		try {
			// ErrnoException is checked and is not an IOException, so it is wrapped to fit the
			// throws clause.
			return Os.open(file.getAbsolutePath(), OsConstants.O_RDONLY, 0);
		} catch (ErrnoException e) {
			throw new IOException(e);
		}
	}

	@Override
	public File getFile() {
		return file;
	}

	@Override
	public FileDescriptor getFileDescriptor() throws IOException {
		return fileDescriptorOf(file);
	}

	@Override
	public boolean isSkippedInListings() {
		// No entry here is skipped in listings (as FAT's "." and ".." are).
		return false;
	}

	@Override
	public void delete() {
		// A false from File.delete on a file that no longer exists still counts as done; only a
		// file that is still present raises.
		if (!file.delete() && file.exists()) {
			throw sneakyThrow(new IOException("Delete failed: " + file));
		}
	}

	@Override
	public void setLastModified(long timeMillis) {
		file.setLastModified(timeMillis);
	}

	@Override
	public FileNode[] listFiles(FileNodeFilter filter) {
		// File.listFiles gives null for a non-directory or an I/O error. That null passes up, and
		// FileLookup.step then treats the name as missing.
		File[] files = file.listFiles();
		if (files == null) {
			return null;
		}
		ArrayList<LocalFileHandle> children = new ArrayList<>(files.length);
		for (File child : files) {
			// Like the FAT listing, a filter keeps only the .m3u files.
			if (filter == null || child.getName().toLowerCase().endsWith(".m3u")) {
				children.add(new LocalFileHandle(child));
			}
		}
		return children.toArray(new LocalFileHandle[0]);
	}

	@Override
	public boolean hasPermission(int mode) {
		// 1: direct buffers (no), 2: case-sensitive names, 4: can move within the volume
		return mode == 2 || mode == 4;
	}

	@Override
	public long getLength() {
		return file.length();
	}

	@Override
	public long getId() {
		return keyFactory.load(this).a;
	}

	@Override
	public boolean isDirectory() {
		return file.isDirectory();
	}

	@Override
	public boolean canRead() {
		return hasPermission(1);
	}

	@Override
	public long getFreeSpace() {
		return file.getUsableSpace();
	}

	@Override
	public String getName() {
		return file.getName();
	}

	@Override
	public FileNode getParent() {
		File parent = file.getParentFile();
		return parent == null ? null : new LocalFileHandle(parent);
	}

	@Override
	public boolean isReadOnly() {
		// A missing file counts as writable here.
		return file.exists() && !file.canWrite();
	}

	@Override
	public boolean isHidden() {
		return file.isHidden();
	}

	@Override
	public FileNode[] getChildren() {
		return listFiles(null);
	}

	@Override
	public FileChannel openWriteChannel() {
		try {
			// CREATE makes a missing file, and writing starts at position 0.
			return FileChannel.open(file.toPath(), StandardOpenOption.WRITE, StandardOpenOption.CREATE);
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public boolean moveTo(FileNode dest) {
		// An existing destination raises before the type check, even when it is not a local one.
		if (dest.exists()) {
			throw sneakyThrow(new IOException("Target exists"));
		}
		if (!(dest instanceof LocalFileHandle)) {
			// A destination of another FileNode kind gives false rather than an exception.
			return false;
		}
		File target = ((LocalFileHandle) dest).file;
		if (!file.renameTo(target)) {
			return false;
		}
		// The handle takes the new File only after a successful rename, so on failure it still
		// names the source.
		file = target;
		return true;
	}

	@Override
	public long getTotalSpace() {
		return file.getTotalSpace();
	}

	@Override
	public long getCreationTime() {
		try {
			return Files.readAttributes(file.toPath(), BasicFileAttributes.class).creationTime().toMillis();
		} catch (IOException e) {
			// If the attributes can't be read, the last-modified time stands in for the creation
			// time.
			return file.lastModified();
		}
	}

	@Override
	public void mkdir() throws IOException {
		// A directory that already exists counts as success.
		if (!file.mkdir() && !file.isDirectory()) {
			throw new IOException("mkdir failed: " + file);
		}
	}

	@Override
	public void setName(String name) throws IOException {
		if (name == null || name.isEmpty()) {
			throw new IOException("Name Required");
		}
		// The new name is resolved in the same parent folder as the current file.
		File target = new File(file.getParentFile(), name);
		if (!file.renameTo(target)) {
			throw new IOException("Rename failed: " + file);
		}
		file = target;
	}

	@Override
	public FileChannel openReadChannel() {
		try {
			return FileChannel.open(file.toPath(), StandardOpenOption.READ);
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public String toString() {
		return file.getPath();
	}

	@Override
	public long getLastModified() {
		return file.lastModified();
	}

	@Override
	public String getPath() {
		return file.getAbsolutePath();
	}

	@Override
	public FileNode getChild(String name) {
		// The child is not checked for existence. FileLookup.find tests exists(), and resolveChild
		// relies on this to name a file that is still to be created.
		return new LocalFileHandle(new File(file, name));
	}

	@Override
	public boolean exists() {
		return file.exists();
	}

	@Override
	public boolean equals(Object obj) {
		// Equality follows File.equals on the path as given, so two handles that reach one file
		// through different paths differ; hashCode matches this.
		return obj instanceof LocalFileHandle && ((LocalFileHandle) obj).file.equals(file);
	}

	@Override
	public int hashCode() {
		return file.hashCode();
	}

	/**
	 * Java does not check generic casts, so the exception leaves undeclared. The RuntimeException
	 * return type only lets callers write throw sneakyThrow(...), since this method never returns.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
