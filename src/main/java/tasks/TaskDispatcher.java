package tasks;

/**
 * Common callback for forwarders that react to a completed task.
 */
public interface TaskDispatcher {
	/**
	 * Handles the given {@link Task} once it has completed.
	 *
	 * @param action the completed task
	 */
	void dispatch(Task action);
}
