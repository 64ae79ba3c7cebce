/*
 * Producer side of a TaskImpl. It completes the task once with a result or an exception under the
 * task's lock, then flushes the task's listener queue.
 */
package tasks;

public final class TaskCompletionSource {

    public final TaskImpl task = new TaskImpl();

    public final void setException(Exception exception) {
        TaskImpl task = this.task;
        if (exception == null) {
            throw new NullPointerException("Exception must not be null");
        }
        synchronized (task.lock) {
            // Only the first completion counts; later calls return without changing the task or
            // notifying listeners again.
            if (task.complete) {
                return;
            }
            task.complete = true;
            task.exception = exception;
        }
        // Listeners are flushed after the lock is released, so their callbacks never run while it
        // is held.
        task.listenerQueue.flush(task);
    }

    public final void setResult(Object result) {
        TaskImpl task = this.task;
        synchronized (task.lock) {
            if (task.complete) {
                return;
            }
            task.complete = true;
            task.result = result;
        }
        task.listenerQueue.flush(task);
    }
}
