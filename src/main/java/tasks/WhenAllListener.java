/*
 * Combines the outcomes of totalTasks tasks into one result task. Each callback updates its count
 * under lock. Once the counts sum to totalTasks, the result fails if any task failed, otherwise is
 * cancelled if any was cancelled, and otherwise succeeds with null.
 */
package tasks;

import java.util.concurrent.ExecutionException;

public final class WhenAllListener implements SuccessListener, FailureListener, CancelListener {
    public final Object lock = new Object();
    public final TaskImpl result;
    public final int totalTasks;
    public int successCount;
    public int failureCount;
    public boolean cancelled;
    public Exception exception;
    public int cancelCount;

    public WhenAllListener(int totalTasks, TaskImpl result) {
        this.totalTasks = totalTasks;
        this.result = result;
    }

    @Override
    public final void onSuccess(Object item) {
        synchronized (lock) {
            successCount++;
            checkComplete();
        }
    }

    @Override
    public final void onFailure(Exception exception) {
        synchronized (lock) {
            failureCount++;
            // Only the latest failure is kept as the cause, and the message reports the count, for
            // example "2 out of 5 underlying tasks failed".
            this.exception = exception;
            checkComplete();
        }
    }

    @Override
    public final void onCanceled() {
        synchronized (lock) {
            cancelCount++;
            cancelled = true;
            checkComplete();
        }
    }

    public final void checkComplete() {
        // The sum is compared for equality, so callbacks beyond totalTasks never complete the
        // result a second time.
        if (successCount + failureCount + cancelCount == totalTasks) {
            if (exception == null) {
                if (cancelled) {
                    result.cancel();
                } else {
                    result.setResult(null);
                }
            } else {
                result.setException(new ExecutionException(failureCount + " out of " + totalTasks + " underlying tasks failed", exception));
            }
        }
    }
}
