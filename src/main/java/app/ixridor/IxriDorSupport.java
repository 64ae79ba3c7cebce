package app.ixridor;

import com.lanmebex.nexususb.importer.NexusUsbImporterApplication;

/** Starts the application's web server for the IPC clients and waits for it. */
public final class IxriDorSupport {
    private IxriDorSupport() {
    }

    /**
     * @return true once the server runs; waits up to ten seconds for it to start
     */
    public static boolean isAvailable(NexusUsbImporterApplication application) {
        if (application.isReady()) {
            return true;
        }
        NotifyingRunnable onReady = new NotifyingRunnable();
        synchronized (onReady) {
            application.runWhenReady(onReady);
            try {
                if (!application.isReady()) {
                    onReady.wait(10000);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return application.isReady();
    }
}
