/*
 * IllegalStateException subtype carrying a message and the underlying exception as cause.
 */
package tasks;

public final class TaskRuntimeException extends IllegalStateException {
	public static final int CODE = 0;
	public TaskRuntimeException(String message, Exception exception) {
		super(message, exception);
	}
}
