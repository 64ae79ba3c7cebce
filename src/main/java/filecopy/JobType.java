/*
 * Kinds of operation a Job carries; Job.countFile branches on COPY, MOVE and DELETE.
 */
package filecopy;

public enum JobType {
    COPY,
    MOVE,
    DELETE,
    MKDIR,
    EXTRACT,
    ZIP,
    RENAME
}
