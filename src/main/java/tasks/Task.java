/*
 * Asynchronous result that exposes its completion state, result or exception, and chains
 * continuations run on a given executor.
 */
package tasks;

import java.util.concurrent.Executor;

public abstract class Task {
    public abstract TaskImpl continueWith(Executor executor, Continuation continuation);
    public abstract TaskImpl continueWithTask(Executor executor, SuccessContinuation continuation);

    public abstract Exception getException();
    public abstract Object getResult();
    public abstract boolean isComplete();
}
