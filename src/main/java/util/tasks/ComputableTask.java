package util.tasks;

import java.util.concurrent.Callable;

import adapter.CallableAdapter;

/**
 * The class representing a callable or runnable task with a timestamp.
 *
 * @noinspection unused
 */
public class ComputableTask extends AbstractTask implements Runnable {

  /**
   * The execution mode.
   */
  public int mode = 0;

  /**
   * The task timestamp.
   */
  public long timestamp;

  /**
   * The callable task.
   */
  public final Callable callable;

  /**
   * The execution result.
   */
  public Object result;

  /**
   * The execution exception (if applicable).
   */
  public Exception exception;

  /**
   * Creates a task for a callable.
   *
   * @param timestamp The timestamp.
   * @param callable  The callable task.
   */
  public ComputableTask(long timestamp, Callable callable) {
    this.callable = callable;
    this.timestamp = timestamp;
  }

  /**
   * Creates a task for a runnable.
   *
   * @param runnable The runnable task.
   * @param timestamp   The timestamp.
   */
  public ComputableTask(Runnable runnable, long timestamp) {
    // The runnable is wrapped, so both constructors run through callable.
    callable = new CallableAdapter(1, runnable);
    this.timestamp = timestamp;
  }

  @Override
  public boolean cancelInternal(boolean interrupt) {
    // A task with no state bits gets the cancel bit and succeeds; an already cancelled task
    // succeeds again.
    if (((state == 0) && (state |= CANCELED) == CANCELED) || isCancelled()) {
      return true;
    }
    // a running task passes the cancellation on to a cancelable callable
    if (mode == 2 && interrupt
        && (callable instanceof AbstractTask) && ((AbstractTask) callable).cancelInternal(true)) {
      // Sets bit 1 of mode, e.g. 2 becomes 3, after the callable accepted the cancellation.
      mode |= 1;
      return true;
    }
    return false;
  }

  public final void runCallable() {
    if (!isCancelled()) {
      state |= RUNNING;
      try {
        // Exceptions are stored instead of propagated; Errors are not caught.
        result = callable.call();
      } catch (Exception e) {
        exception = e;
      }
      // Keeps only the cancel bit and adds DONE, clearing RUNNING; e.g. 0x03 becomes 0x05.
      state = state & CANCELED | DONE;
    }
  }

  @Override
  public void run() {
    runCallable();
  }
}
