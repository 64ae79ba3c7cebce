package util.tasks;

/**
 * @noinspection unused
 */
public abstract class AbstractCancelable implements Cancelable {

  /**
   * Volatile, so a cancel on one thread is visible to other threads reading the flag.
   */
  public volatile boolean cancelled;

  /**
   * Cancels this cancelable.
   *
   * @return {@code true}
   */
  @Override
  public boolean cancel(boolean interrupt) {
    // Always reports success, and repeated calls change nothing.
    cancelled = true;
    return true;
  }
}
