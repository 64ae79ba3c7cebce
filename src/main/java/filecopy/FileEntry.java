/*
 * Common view of a directory entry: target node, parent node and name, compared by
 * CreateDirJob.sameEntry.
 */
package filecopy;

import storage.file.FileNode;

public interface FileEntry {
    FileNode getTarget();
    FileNode getParent();
    String getName();
}
