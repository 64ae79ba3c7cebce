package util.tasks;

/**
 * The abstract superclass for Tasks that have a state and can be cancelled.
 *
 * @noinspection unused
 */
public abstract class AbstractTask {
  /**
   * Bit flags combined in state; a task can be CANCELED and DONE at once (0x05).
   */
  static final int CANCELED = 0x01;
  static final int RUNNING = 0x02;
  static final int DONE = 0x04;

  /**
   * The mask of state bits.
   */
  public int state = 0;

  /**
   * Cancels the task execution.
   *
   * @param interrupt {@code true} to also cancel a task that is already running.
   *
   * @return {@code true} if the task is cancelled
   */
  public abstract boolean cancelInternal(boolean interrupt);

  /**
   * Returns true if this task was cancelled.
   *
   * @return {@code true} if this task was cancelled
   */
  public final boolean isCancelled() {
    // Only the cancel bit is tested, so other bits set alongside it don't matter.
    return (state & CANCELED) == CANCELED;
  }
}
