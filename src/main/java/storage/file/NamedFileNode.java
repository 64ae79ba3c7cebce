/*
 * Wraps another FileNode under a different name and parent, and delegates every other operation,
 * including reads, writes, listing and metadata, to the wrapped node. Only getName, getParent and
 * getPath come from the wrapper. This lets a node appear at a new position in a VirtualFileNode
 * tree without being copied.
 */
package storage.file;

import filter.FileNodeFilter;

import java.io.IOException;
import java.nio.channels.FileChannel;

public final class NamedFileNode implements FileNode {
	/**
	 * Does all the real work, so it must be non-null before any delegating method is called.
	 */
	public final FileNode delegate;
	public final String name;
	public final FileNode parent;

	/**
	 * The parent must be a VirtualFileNode, though it is stored as a plain FileNode.
	 */
	public NamedFileNode(final FileNode delegate, final String name, final VirtualFileNode parent) {
		this.delegate = delegate;
		this.name = name;
		this.parent = parent;
	}

	@Override
	public final boolean isSkippedInListings() {
		return delegate.isSkippedInListings();
	}

	@Override
	public final void delete() {
		delegate.delete();
	}

	@Override
	public final void setLastModified(final long timeMillis) {
		delegate.setLastModified(timeMillis);
	}

	@Override
	public final FileNode[] listFiles(final FileNodeFilter filter) {
		return delegate.listFiles(filter);
	}

	@Override
	public final boolean hasPermission(final int mode) {
		return delegate.hasPermission(mode);
	}

	@Override
	public final long getLength() {
		return delegate.getLength();
	}

	@Override
	public final long getId() {
		return delegate.getId();
	}

	@Override
	public final boolean isDirectory() {
		return delegate.isDirectory();
	}

	@Override
	public final boolean canRead() {
		return delegate.canRead();
	}

	@Override
	public final long getFreeSpace() {
		return delegate.getFreeSpace();
	}

	@Override
	public final String getName() {
		return name;
	}

	@Override
	public final FileNode getParent() {
		return parent;
	}

	@Override
	public final boolean isReadOnly() {
		return delegate.isReadOnly();
	}

	@Override
	public final boolean isHidden() {
		return delegate.isHidden();
	}

	@Override
	public final FileNode[] getChildren() {
		return delegate.getChildren();
	}

	@Override
	public final FileChannel openWriteChannel() {
		return delegate.openWriteChannel();
	}

	@Override
	public final boolean moveTo(final FileNode dest) {
		return delegate.moveTo(dest);
	}

	@Override
	public final long getTotalSpace() {
		return delegate.getTotalSpace();
	}

	@Override
	public final long getCreationTime() {
		return delegate.getCreationTime();
	}

	@Override
	public final void mkdir() throws IOException {
		delegate.mkdir();
	}

	/**
	 * Renames only the delegate; this wrapper's name field is final, so getName keeps returning
	 * the name given to the constructor.
	 */
	@Override
	public final void setName(final String name) throws IOException {
		delegate.setName(name);
	}

	@Override
	public final FileChannel openReadChannel() {
		return delegate.openReadChannel();
	}

	/**
	 * Returns the delegate's text, which is not built from this wrapper's name, so it can differ
	 * from getName.
	 */
	@Override
	public final String toString() {
		return delegate.toString();
	}

	@Override
	public final long getLastModified() {
		return delegate.getLastModified();
	}

	@Override
	public final String getPath() {
		// A parent path that is exactly SEPARATOR is not doubled: parent "/" and name "a" give
		// "/a", while parent "/docs" gives "/docs/a".
		String parentPath = parent.getPath();
		return SEPARATOR.equals(parentPath) ? SEPARATOR + name : parentPath + SEPARATOR + name;
	}

	@Override
	public final FileNode getChild(final String name) throws IOException {
		return delegate.getChild(name);
	}

	@Override
	public final boolean exists() {
		return delegate.exists();
	}
}
