package tasks;

import org.json.JSONException;

/**
 * A SuccessContinuation participates in the building of an asynchronous task chain.
 */
public interface SuccessContinuation {
    /**
     * The return value becomes the chained task's result; a thrown exception fails it.
     */
    TaskImpl then(Object result) throws JSONException;
}
