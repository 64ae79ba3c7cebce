/*
 * Callback receiving the result of a successfully completed task.
 */
package tasks;

public interface SuccessListener {
    void onSuccess(Object result);
}
