/*
 * Describes creating a named directory under a parent node as a MKDIR job. execute2 resolves the
 * child node, creates it only when it is absent, and stores it as the target that getTarget
 * returns. Equality goes through the static sameEntry, which compares name and parent of any
 * FileEntry, so this job and a MkdirJob for the same directory compare equal.
 */
package filecopy;

import java.io.IOException;
import storage.file.FileNode;

public final class CreateDirJob extends PathOperation implements FileEntry {
    public final String dirName;

    public CreateDirJob(FileNode parent, String name) {
        super(parent, null, JobType.MKDIR);

        dirName = name;
    }

    /**
     * Shared with MkdirJob; returns false for any object that is not a FileEntry, and me's name
     * and parent must be non-null or the comparison throws NullPointerException.
     */
    public static boolean sameEntry(FileEntry me, Object obj) {
        if(obj instanceof FileEntry) {
            FileEntry r = (FileEntry) obj;
            return me.getName().equals(r.getName()) && me.getParent().equals(r.getParent());
        }
        return false;
    }

    @Override
    public final void execute2(FileOperationBatch batch) throws IOException {
        // getTarget reflects the child resolved here once execute2 has run.
        target = file.getChild(dirName);
        if (!target.exists()) {
            target.mkdir();
        }
    }

    @Override
    public final FileNode getTarget() {
        return target;
    }

    @Override
    public final FileNode getParent() {
        return file;
    }

    @Override
    public final String getName() {
        return dirName;
    }

    @Override
    public final void collect(TransferStats stats) {
    }

    @Override
    public final boolean equals(Object obj) {
        return sameEntry(this, obj);
    }
}
