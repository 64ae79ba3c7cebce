/*
 * Creates the directory at its own node, which serves as both job file and target, and does
 * nothing if it already exists. Equality uses CreateDirJob.sameEntry, so it equals any FileEntry
 * with the same name and parent, including a CreateDirJob.
 */
package filecopy;

import java.io.IOException;
import storage.file.FileNode;

public final class MkdirJob extends Job implements FileEntry {
    public MkdirJob(FileNode file) {
        super(file, JobType.MKDIR);
    }

    @Override
    public final void execute2(FileOperationBatch batch) throws IOException {
        if (!file.exists()) {
            file.mkdir();
        }
    }

    @Override
    public final FileNode getTarget() {
        return file;
    }

    @Override
    public final FileNode getParent() {
        return file.getParent();
    }

    @Override
    public final String getName() {
        return file.getName();
    }

    @Override
    public final void collect(TransferStats stats) {
    }

    @Override
    public final boolean equals(Object obj) {
        return CreateDirJob.sameEntry(this, obj);
    }


}
