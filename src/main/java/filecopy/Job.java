/*
 * Base for file operations keyed by a node and a JobType: subclasses implement execute2 to do the
 * work and collect to add to a TransferStats. Equality and hash combine type and node, so two jobs
 * of the same type on the same node are equal. countFile is the shared counting helper that
 * subclasses call from collect.
 */
package filecopy;

import java.io.IOException;
import storage.file.FileNode;

public abstract class Job {
    public final FileNode file;
    public final JobType type;

    public Job(FileNode file, JobType type) {
        this.file = file;
        this.type = type;
    }

    public abstract void execute2(FileOperationBatch batch) throws IOException;

    public String getFileName() {
        return file.getName();
    }

    public abstract void collect(TransferStats stats) throws IOException;

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof Job) {
            Job r = (Job) obj;
            return type == r.type && file.equals(r.file);
        }
        // For a non-Job argument this falls back to identity, which is always false here.
        return super.equals(obj);
    }

    @Override
    public final int hashCode() {
        return file.hashCode() ^ type.hashCode();
    }

    /**
     * A directory only raises dirCount. For COPY and MOVE, a file whose target already exists is
     * added to stats.pending with the source's length and time; DELETE reads the length but
     * records nothing.
     */
    public final void countFile(TransferStats stats, FileNode file, FileNode target) {
        if (file.isDirectory()) {
            stats.dirCount++;
        } else {
            stats.fileCount++;
            if (type == JobType.COPY) {
                long s = file.getLength();
                stats.bytesTotal += -s;
                if (target != null && target.exists()) {
                    stats.addPending(target, s, file.getLastModified());
                }
            } else if (type == JobType.MOVE) {
                long s = file.getLength();
                stats.bytesTotal += -s;
                if (target != null && target.exists()) {
                    stats.addPending(target, s, file.getLastModified());
                }
            } else if (type == JobType.DELETE) {
                file.getLength();
            }
        }
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder();
        buffer.append(type.toString());
        buffer.append(" ");
        buffer.append(file.getPath());
        return buffer.toString();
    }
}
