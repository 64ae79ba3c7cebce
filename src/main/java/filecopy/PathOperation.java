/*
 * Base for jobs that have a destination as well as a source. It adds target, makes target part of
 * equals and toString, and names the current zip entry for getFileName.
 */
package filecopy;

import storage.file.FileNode;

import java.io.File;
import java.util.zip.ZipEntry;

public abstract class PathOperation extends Job {
    public FileNode target;

    public PathOperation(FileNode file, FileNode target, JobType jobType) {
        super(file, jobType);
        this.target = target;
    }

    @Override
    public boolean equals(Object obj) {
        // Two operations are equal only when Job's equality holds and their targets are equal.
        return (obj instanceof PathOperation) && super.equals(obj) && this.target.equals(((PathOperation) obj).target);
    }

    public final String getEntryName(ZipEntry zipEntry) {
        String name;
        if (zipEntry == null) {
            name = super.getFileName();
        } else {
            name = zipEntry.getName();
            // Only the part after the last slash is kept, e.g. dir/sub/a.txt gives a.txt. A slash
            // only at index 0 leaves the name whole, and a trailing slash yields an empty name.
            int lastSeparator = name.lastIndexOf('/');
            if (lastSeparator > 0) {
                name = name.substring(lastSeparator + 1);
            }
        }
        return name;
    }

    @Override
    public final String toString() {
        return super.toString() + " " + this.target.getPath();
    }
}
