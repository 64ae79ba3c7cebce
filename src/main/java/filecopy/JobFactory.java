/*
 * Builds a PathOperation from a parent, a file and a JobType.
 */
package filecopy;

import storage.file.FileNode;

public interface JobFactory {
    PathOperation createJob(FileNode parent, FileNode file, JobType type);
}
