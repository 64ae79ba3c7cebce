package util.tasks;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

/**
 * A callable task, which calls the callback when done.
 *
 * @noinspection unused
 */
public final class WeakCallbackTask extends ComputableTask {

  /**
   * The weak reference to the callback. The callback won't be called once it has been collected.
   */
  public final WeakReference<TaskCallback> callbackRef;

  /**
   * Creates a weakly referenced task with a callback.
   *
   * @param timestamp The timestamp.
   * @param callable  the callable task.
   * @param callback The callback.
   */
  public WeakCallbackTask(long timestamp, Callable callable, TaskCallback callback) {
    super(timestamp, callable);
    // Weak, so a pending task does not keep its callback reachable.
    callbackRef = new WeakReference<>(callback);
  }

  @Override
  public final boolean cancelInternal(boolean interrupt) {
    // Cleared even if cancellation then fails, so the callback is not notified after any cancel
    // request.
    callbackRef.clear();
    return super.cancelInternal(interrupt);
  }

  @Override
  public final void run() {
    runCallable();
    // Null once the callback was collected or cleared by a cancel; then nobody is notified.
    var callback = callbackRef.get();
    if (callback != null) {
      callback.onTaskDone(this);
    }
  }
}
