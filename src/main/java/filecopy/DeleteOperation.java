/*
 * A single-path job: execute2 deletes the file, and collect counts it with no existing
 * destination.
 */
package filecopy;

import storage.file.FileNode;

public final class DeleteOperation extends Job {
    @Override
    public final void execute2(FileOperationBatch batch) {
        this.file.delete();
    }

    @Override
    public final void collect(TransferStats stats) {
        countFile(stats, this.file, null);
    }

    public DeleteOperation(FileNode file) {
        super(file, JobType.DELETE);
    }
}
