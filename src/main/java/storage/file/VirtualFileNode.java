/*
 * In-memory FileNode with no content of its own, used as a folder or placeholder in a tree. It
 * holds a name, timestamps and an optional children array, and reports itself as existing, visible
 * and read-only. Opening channels, moving, deleting, mkdir and getChild all throw IOException "Not
 * Supported". Space figures come from the parent, and ids come from one counter shared by all
 * instances.
 */
package storage.file;

import filter.FileNodeFilter;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.concurrent.atomic.AtomicLong;

public final class VirtualFileNode implements FileNode {
	/**
	 * Shared by every instance, so ids are unique within the process and rise in construction
	 * order, starting at 0.
	 */
	public static final AtomicLong ID_COUNTER = new AtomicLong();

	public final FileNode parent;
	public final long id;
	public final long creationTime;
	public String name;
	public long lastModified;
	public FileNode[] children;

	public VirtualFileNode(final FileNode parent, final String name) {
		this.name = name;
		this.parent = parent;
		// Creation and modification times start equal because both come from a single clock read.
		lastModified = creationTime = System.currentTimeMillis();
		id = ID_COUNTER.getAndIncrement();
	}

	@Override
	public boolean isSkippedInListings() {
		return false;
	}

	@Override
	public void delete() {
		// delete declares no exception, so this IOException is thrown unchecked.
		throw sneakyThrow(new IOException("Not Supported"));
	}

	@Override
	public void setLastModified(final long timeMillis) {
		this.lastModified = timeMillis;
	}

	@Override
	public FileNode[] listFiles(final FileNodeFilter filter) {
		// Ignores the filter and returns the children array itself.
		return children;
	}

	@Override
	public boolean hasPermission(final int mode) {
		// Only mode 2 is granted, so canRead, which asks for mode 1, returns false.
		return mode == 2;
	}

	@Override
	public long getLength() {
		return 0;
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public boolean isDirectory() {
		// A node counts as a folder exactly when a children array has been set, even an empty one.
		return children != null;
	}

	@Override
	public boolean canRead() {
		return hasPermission(1);
	}

	@Override
	public long getFreeSpace() {
		// Asks the parent; a node without a parent reports 0.
		return parent != null ? parent.getFreeSpace() : 0;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public FileNode getParent() {
		return parent;
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public FileNode[] getChildren() {
		return children;
	}

	@Override
	public FileChannel openWriteChannel() {
		throw sneakyThrow(new IOException("Not Supported"));
	}

	@Override
	public boolean moveTo(final FileNode dest) {
		throw sneakyThrow(new IOException("Not Supported"));
	}

	@Override
	public long getTotalSpace() {
		return parent != null ? parent.getTotalSpace() : 0L;
	}

	@Override
	public long getCreationTime() {
		return creationTime;
	}

	@Override
	public void mkdir() throws IOException {
		throw new IOException("Not Supported");
	}

	@Override
	public void setName(final String name) {
		this.name = name;
	}

	@Override
	public FileChannel openReadChannel() {
		throw sneakyThrow(new IOException("Not Supported"));
	}

	@Override
	public long getLastModified() {
		return lastModified;
	}

	@Override
	public String getPath() {
		if (parent == null) {
			return SEPARATOR;
		}
		final String parentPath = parent.getPath();
		// Parent "/" and name "docs" give "/docs"; a child "a" of that node then gives "/docs/a".
		return parentPath.endsWith("/") ? parentPath + name : parentPath + "/" + name;
	}

	@Override
	public FileNode getChild(final String name) throws IOException {
		throw new IOException("Not Supported");
	}

	@Override
	public boolean exists() {
		return true;
	}

	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}
}
