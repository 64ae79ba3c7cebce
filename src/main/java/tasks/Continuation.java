/*
 * Callback given a finished task; its return value feeds the follow-on result.
 */
package tasks;

public interface Continuation {
    Object then(Task task);
}
