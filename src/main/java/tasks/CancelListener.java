/*
 * Callback run when a task it watches is cancelled.
 */
package tasks;

public interface CancelListener {
    void onCanceled();
}
