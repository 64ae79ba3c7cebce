package tasks;

import executors.ThreadExecutor;

import java.util.concurrent.Executor;

/**
 * Hands a completed <code>Task</code> to a cancel, failure or success listener on the given
 * executor, or runs a <code>SuccessContinuation</code> and completes the result
 * <code>TaskImpl</code> with its outcome.
 */
public final class TaskCallbackForwarder implements TaskDispatcher, SuccessListener, FailureListener, CancelListener {
		
		public final Object state;		
		public final Executor executor;

		public final Object target;
		public final int kind;
		
	    /**
	     * The kind is fixed by the constructor: 0 cancel, 1 failure, 2 success, 3 continuation.
	     */
	    public TaskCallbackForwarder(ThreadExecutor executor, CancelListener listener) {
	    	kind = 0;
	    	state = new Object();
	    	this.executor = executor;
	    	target = listener;
	    }

	    public TaskCallbackForwarder(ThreadExecutor executor, FailureListener listener) {
	        kind = 1;
	        state = new Object();
	    	this.executor = executor;
	        target = listener;
	    }

	    public TaskCallbackForwarder(ThreadExecutor executor, SuccessListener listener) {
	        kind = 2;
	        state = new Object();
	    	this.executor = executor;
	        target = listener;
	    }	
	    
	    /**
	     * For kind 3, state holds the continuation and target holds the result task to complete.
	     */
	    public TaskCallbackForwarder(Executor executor, SuccessContinuation listener, TaskImpl result) {
	        kind = 3;
	    	this.executor = executor;
	        this.target = result;
	        this.state = listener;
	    }

	    /**
	     * Called with the task once it has completed; hands it on according to this forwarder's kind.
	     * @param action the completed task
	     */
		@Override
		public final void dispatch(final Task action) {
			// Kind 0 reacts only to cancellation; success and failure are dropped.
			if (kind == 0) {
				if (((TaskImpl)action).cancelled) {
					// The null check runs under state's lock, but the listener itself runs on the
					// executor.
					synchronized (state) {
						if ((CancelListener)target == null) return;
					}
			        executor.execute(new Runnable() {
						@Override
						public void run() {
							((CancelListener) target).onCanceled();
					    }
			        });
				}
				return;
			}
			
			if (kind == 1) {
				dispatchFailure(action);
				return;
			}
			
			if (kind == 2) {
				dispatchSuccess(action);
				return;
			}
			

			executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						// The continuation's return value becomes target's result; a thrown
						// exception fails target.
						onSuccess(((SuccessContinuation)state).then(action.getResult()));
					} catch (Exception exception) {
						onFailure(exception);
					}
				}
			});
			
		}
		
		/**Hands the result of a successful task to the success listener on this forwarder's executor.
		 * 
		 * @param result the completed task
		 */
		private void dispatchSuccess(final Task result) {
			// Only successful completions reach the success listener.
			if (!result.isComplete()) return;
			synchronized (state) {
				if ((SuccessListener)target == null) return;
			}
	        executor.execute(new Runnable() {
				@Override
				public void run() {
					((SuccessListener) target).onSuccess(result.getResult());
			    }
	        });
		}
		
		private void dispatchFailure(final Task result) {
			// Successful and cancelled tasks are skipped, so only failures reach the listener.
			if (result.isComplete() || ((TaskImpl)result).cancelled) return;
			synchronized (state) {
				if ((FailureListener)target == null) return;
			}
	        executor.execute(new Runnable() {
				@Override
				public void run() {
					((FailureListener) target).onFailure(result.getException());
			    }
	        });
		}

		
		/**
		 * These three callbacks are meant for kind 3 only, because in the other kinds target is a
		 * listener, not a TaskImpl.
		 */
		@Override
		public void onSuccess(Object result) {
			((TaskImpl)target).setResult(result);
		}

		@Override
	    public void onFailure(Exception exception) {
			((TaskImpl)target).setException(exception);
	    }
		
		@Override
	    public void onCanceled() {
			((TaskImpl)target).cancel();
	    }
	}
