/*
 * kind 0 completes the result task with whatever the continuation returns. Any other kind expects
 * a TaskImpl back and copies its success, cancellation or failure onto the result task, treating a
 * null return as success with null. An Exception thrown by the continuation fails the result task,
 * except in the non-zero mode, where a CancellationException cancels it instead. onSuccess,
 * onFailure and onCanceled forward to the result task.
 */
package tasks;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

/**
 * Runs a continuation on the given executor once a task has completed and
 * completes the result task with its outcome.
 */
public final class TaskRunner implements TaskDispatcher, SuccessListener, FailureListener, CancelListener {

    public final Executor executor;
    public final Continuation continuation;
    public final TaskImpl task;
	public final int kind;
	
	public TaskRunner(Executor executor, Continuation continuation, TaskImpl task, int kind) {
		this.kind = kind;
		
		this.executor = executor;
        this.continuation = continuation;
        this.task = task;
    }

    @Override
    public final void onSuccess(Object result) {
        task.setResult(result);
    }

    @Override
    public final void onFailure(Exception exception) {
        task.setException(exception);
    }

    @Override
    public final void onCanceled() {
        task.cancel();
    }

    @Override
	public final void dispatch(final Task task) {
		switch (kind) {
		case 0:
	        executor.execute(new Runnable() {
				@Override
				public void run() {
	                try {
	                    // The continuation runs on this runner's executor, not on the thread that
	                    // completed the watched task.
	                    onSuccess(continuation.then(task));
	                } catch (Exception e) {
	                    onFailure(e);
	                }
				}
	        });
	        return;
		default:
	        executor.execute(new Runnable() {
	            @Override
	            public void run() {
	                try {
	                    // A non-TaskImpl return throws ClassCastException, which the catch below
	                    // turns into a failure of the result task.
	                    TaskImpl action = (TaskImpl) continuation.then(task);
	                    // A null task leaves nothing to wait on, so the result completes with null
	                    // at once.
	                    if (action == null) {
	                        onSuccess(null);
	                    } else {
	                        // forward the outcome of the returned task to the result task
	                        action.continueWith(Tasks.EXECUTOR, new Continuation() {
	                            @Override
	                            public Object then(Task completed) {
	                                if (completed.isComplete()) {
	                                    onSuccess(completed.getResult());
	                                } else if (((TaskImpl) completed).cancelled) {
	                                    onCanceled();
	                                } else {
	                                    onFailure(completed.getException());
	                                }
	                                return null;
	                            }
	                        });
	                    }
	                } catch (Exception e) {
	                    // A CancellationException from the continuation cancels the result task
	                    // instead of failing it.
	                    if (e instanceof CancellationException) {
	                        onCanceled();
	                    } else {
	                        onFailure(e);
	                    }
	                }
	            }
	        });
	        return;
		}
    }
}
