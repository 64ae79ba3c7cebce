/*
 * Wakes one thread waiting on this object's monitor, whether the start runs or fails.
 */
package app.ixridor;

import com.lanmebex.nexususb.importer.FailableRunnable;

public final class NotifyingRunnable implements FailableRunnable {
    @Override
    public synchronized void onStartFailed() {
        notify();
    }

    @Override
    public synchronized void run() {
        notify();
    }
}
