/*
 * Size, bytes moved so far and percent done for a running transfer; ProgressReporter polls
 * getPercent.
 */
package filecopy;

public interface ProgressSource {
    long getSize();
    byte getPercent();
    long getTransferred();
}
