/*
 * Snapshot of a file node with a size and modification time. Equality and hash depend only on the
 * node, so a HashSet keeps at most one record per node, whatever its size or time.
 */
package filecopy;

import storage.file.FileNode;

public final class FileRecord {
    public final FileNode file;
    public final long size;
    public final long modified;

    public FileRecord(FileNode file, long size, long modified) {
        this.file = file;
        this.size = size;
        this.modified = modified;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof FileRecord) {
            return file.equals(((FileRecord) obj).file);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return file.hashCode();
    }
}
