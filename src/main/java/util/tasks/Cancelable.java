package util.tasks;

/**
 * A cancelable task or thread.
 *
 * @noinspection unused
 */
public interface Cancelable {

  /**
   * Requests that the execution be canceled.
   *
   * @param interrupt whether a running execution may be cancelled too.
   *
   * @return whether the cancellation succeeded
   */
  boolean cancel(boolean interrupt);
}
