package util.tasks;

/**
 * A thread executor task call callback.
 *
 * @noinspection unused
 */
public interface TaskCallback {

  /**
   * Notifies this callback when a task is done.
   *
   * @param task The done task.
   */
  void onTaskDone(ComputableTask task);
}
