/*
 * Start and stop hooks that receive the FileOperationBatch being run.
 */
package filecopy;

public interface Lifecycle {
    void stop(FileOperationBatch batch);
    void start(FileOperationBatch m);
}
