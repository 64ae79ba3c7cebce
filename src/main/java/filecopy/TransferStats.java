/*
 * Totals gathered from jobs' collect calls for one root and job type: file and directory counts, a
 * byte total, and a lazily created set of FileRecords for targets that already exist. Because
 * FileRecord equality uses the node alone, adding the same target twice keeps the first record.
 */
package filecopy;

import java.util.HashSet;
import storage.file.FileNode;

public final class TransferStats {
    public final FileNode root;
    public final JobType type;
    public int fileCount;
    public int dirCount;
    public HashSet pending;
    public long bytesTotal;

    public TransferStats(FileNode node, JobType t) {
        root = node;
        type = t;
    }

    public final void addPending(FileNode file, long size, long lastModified) {
        if (pending == null) {
            pending = new HashSet();
        }
        pending.add(new FileRecord(file, size, lastModified));
    }
}
