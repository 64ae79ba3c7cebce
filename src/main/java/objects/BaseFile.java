/*
 * Wraps an absolute path and asks java.io.File anew on each call, so size, presence and
 * writability follow the disk rather than a snapshot; equality and hashing go by path alone.
 */
package objects;

import java.io.File;

import storage.file.FileSystemType;

/**
 * A storage location on the device, named by its absolute path; the base of the local volume
 * entries.
 */
public abstract class BaseFile {
    public final String path;

    protected BaseFile(BaseFile source) {
        // A null source leaves path null, and such an object equals nothing, not even itself.
        this.path = source == null ? null : source.path;
    }

    protected BaseFile(String path) {
        this.path = path;
    }

    public File getFile() {
        return new File(path);
    }

    public long getSize() {
        // Total space of the partition holding the path, not the file's own length.
        return getFile().getTotalSpace();
    }

    public int getBlockSize() {
        return 512;
    }

    public FileSystemType getVolume() {
        return FileSystemType.LOCAL;
    }

    public boolean isOpen() {
        return getFile().exists();
    }

    public boolean isReadOnly() {
        return !getFile().canWrite();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof BaseFile && path != null && path.equals(((BaseFile) obj).path);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }
}
