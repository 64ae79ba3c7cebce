/*
 * Shared static state: the ThreadExecutor that task forwarding runs on, and a CallbackRegistry.
 */
package tasks;

import callbacks.CallbackRegistry;
import executors.ThreadExecutor;

public abstract class Tasks {
    public static final ThreadExecutor EXECUTOR = new ThreadExecutor(1);

    public static final CallbackRegistry TASK_CALLBACKS = new CallbackRegistry();
}
