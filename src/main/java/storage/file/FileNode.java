/*
 * Abstracts a node in a file tree, covering metadata, listing, permission checks, renaming,
 * moving, deletion, folder creation and channel-based reads and writes. Parents and children are
 * themselves FileNodes, so one tree can mix implementations such as NamedFileNode and
 * VirtualFileNode.
 */
package storage.file;

import filter.FileNodeFilter;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;

public interface FileNode {
	/**
	 * The platform's file separator; NamedFileNode joins paths with it.
	 */
	String SEPARATOR = File.separator;

	/** The parent-folder entry (".."). */
	String FILE_PARENT_DIR = "..";

	boolean isSkippedInListings();

	void delete();

	void setLastModified(long timeMillis);

	FileNode[] listFiles(FileNodeFilter filter);

	boolean hasPermission(int mode);

	long getLength();

	long getId();

	boolean isDirectory();

	boolean canRead();

	/** Free bytes of the volume: what CreateJobTask and the volumes use. */
	long getFreeSpace();

	String getName();

	FileNode getParent();

	boolean isReadOnly();

	boolean isHidden();

	FileNode[] getChildren();

	FileChannel openWriteChannel();

	boolean moveTo(FileNode dest);

	long getTotalSpace();

	long getCreationTime();

	void mkdir() throws IOException;

	void setName(String name) throws IOException;

	FileChannel openReadChannel();

	@Override
	String toString();

	long getLastModified();

	String getPath();

	FileNode getChild(String name) throws IOException;

	boolean exists();
}
