package adapter;

import java.util.concurrent.Callable;

/**
 * Runs a Runnable as a Callable (kind 1) and returns null.
 */
public final class CallableAdapter implements Callable<Object> {
    public final Runnable runnable;

    public CallableAdapter(int kind, Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public Object call() {
        runnable.run();
        return null;
    }
}
