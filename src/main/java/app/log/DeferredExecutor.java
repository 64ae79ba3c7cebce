package app.log;

import java.util.ArrayList;
import java.util.concurrent.Executor;

/**
 * Runs work at once on the calling thread, or, while paused, keeps it in pending until the owner
 * (a fragment between onPause and onResume) replays it.
 */
public final class DeferredExecutor implements Executor {
    public final ArrayList<Runnable> pending = new ArrayList<>();
    public boolean paused;

    @Override
    public void execute(Runnable runnable) {
        if (paused) {
            pending.add(runnable);
        } else {
            runnable.run();
        }
    }
}
