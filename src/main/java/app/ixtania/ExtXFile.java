/*
 * Presents one directory entry of a read-only ext volume as a file node, taking its size, time,
 * type and id from its inode. The inode may be null: createChild passes none, and getInode returns
 * null for a bad number. In that case most queries fall back to zero, false or a name-based id.
 * Symbolic links are followed through Inode.resolve for length and existence, and an IOException
 * there counts as length 0 or not existing.
 */
package app.ixtania;

import app.log.LogUtil;

import fat.AbstractFatFile;

import java.io.IOException;
import java.util.logging.Level;

import storage.file.FileNode;
import storage.file.FileLookup;

public class ExtXFile extends AbstractFatFile {
    public final Inode inode;
    public final String fileName;

    public ExtXFile(ExtXFileSystem fileSystem, AbstractFatFile parent, Inode inode, String fileName) {
        super(fileSystem, parent, 0L);
        this.inode = inode;
        this.fileName = fileName;
        if(inode == null) {
            LogUtil.log(Level.WARNING, "Null inode for file: " + fileName);
        }
    }

    @Override
    public final boolean isSkippedInListings() {
        return false;
    }

    @Override
    public final AbstractFatFile getParentFile() {
        // The parent is cast to ExtXFile. For RootDir it is null.
        return (ExtXFile)parent;
    }

    @Override
    public final long getLength() {
        try {
            Inode resolved = inode;
            if (resolved != null) {
                // links are followed to their target
                boolean isLink = (resolved.mode & 0xFFFFA000) == 0xFFFFA000;
                if (isLink) {
                    resolved = resolved.resolve(this, (ExtXFileSystem) fileSystem);
                }
            }

            if (resolved != null) {
                return resolved.size;
            }
        } catch (IOException ignored) {
        }

        return 0;
    }

    @Override
    public final long getId() {
        if(inode == null) {
            // Without an inode, the id is the name's hash shifted into the high bits; for example,
            // a hash of 1 gives 0x80000000.
            return ((long)fileName.hashCode()) << 31;
        }
        return inode.number;
    }

    @Override
    public final boolean isDirectory() {
        // The top four mode bits give the file type, and 0x4000 marks a directory.
        return inode != null && (inode.mode & 0xF000) == 0x4000;
    }

    @Override
    public final String getName() {
        return fileName;
    }

    @Override
    public final FileNode getParent() {
        return (ExtXFile)parent;
    }

    @Override
    public final boolean isHidden() {
        // A name that starts with a dot counts as hidden.
        return fileName.charAt(0) == '.';
    }

    @Override
    public final String toString() {
        return fileName + " " + String.valueOf(inode) + " - " + Long.toHexString(fileSystem.getBlockSize());
    }

    /**
     * Returns milliseconds. For example, a stored 0xFFFFFFFF becomes 4294967295000 rather than a
     * negative value.
     */
    @Override
    public final long getLastModified() {
        if(inode == null) {
            return 0;
        }
        // the stored seconds are unsigned
        return (inode.modificationTime & 0xFFFFFFFFL) * 1000L;
    }

    @Override
    public final String getPath() {
        return FileLookup.buildPath(this);
    }

    @Override
    public final boolean exists() {
        boolean exists = false;
        try {
            Inode resolved = inode;
            if (resolved != null) {
                boolean isLink = (resolved.mode & 0xFFFFA000) == 0xFFFFA000;
                if (isLink) {
                    resolved = resolved.resolve(this, (ExtXFileSystem) fileSystem);
                }
            }
            exists = resolved != null;
        } catch (IOException ignored) {
        }
        return exists;
    }

    @Override
    public final void delete() {
        // Only the inherited writability check runs; isReadOnly on this file system returns true.
        checkWritable();
    }
}
