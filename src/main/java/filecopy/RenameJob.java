/*
 * Renames its node in place to newName through FileNode.setName. collect counts just one directory
 * or one file and leaves the byte total and pending records untouched.
 */
package filecopy;

import java.io.IOException;
import storage.file.FileNode;

public final class RenameJob extends Job {
    public final String newName;

    public RenameJob(FileNode file, String newName) {
        super(file, JobType.RENAME);
        this.newName = newName;
    }

    @Override
    public final void execute2(FileOperationBatch batch) throws IOException {
        file.setName(newName);
    }

    @Override
    public final void collect(TransferStats stats) {
        if (file.isDirectory()) {
            stats.dirCount++;
        } else {
            stats.fileCount++;
        }
    }
}
