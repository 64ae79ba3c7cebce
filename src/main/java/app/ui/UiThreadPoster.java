/*
 * Posts the pending Runnable to the activity's UI thread when run and then clears it, so each
 * assigned task is posted once.
 */
package app.ui;

import com.lorsalor.explorer.UsbExplorerActivity;
import com.lanmebex.nexususb.importer.FailableRunnable;

public final class UiThreadPoster implements FailableRunnable {

    public final UsbExplorerActivity activity;

    public Runnable pendingTask;

    public UiThreadPoster(UsbExplorerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onStartFailed() {
    }

    @Override
    public final void run() {
        final Runnable task = pendingTask;
        if (task != null)
        {
            activity.runOnUiThread(task);
            pendingTask = null;
        }
    }

}
