/*
 * Holds the bound TransferService, which the binding callbacks set and clear, and sends each
 * progress report to that service's notification, using the intent given at construction. When a
 * batch stops, the service is finished once no users remain.
 */
package app.log;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.lorsalor.util.TransferService;

import filecopy.FileOperationBatch;
import filecopy.ProgressReporter;

/**
 * The action model's link to TransferService: while batches run it reports their progress to
 * the service's notification. useCount (ActionViewModel.runTransfer raises it) counts the
 * running batches.
 */
public final class TransferServiceConnection extends ProgressReporter implements ServiceConnection {
    public final Context context;
    public final Intent notification;
    /**
     * Refers to the same counter object as the inherited users field, not a copy of it.
     */
    public final java.util.concurrent.atomic.AtomicInteger useCount = users;
    public boolean bound;
    public volatile TransferService service;

    public TransferServiceConnection(Context context, Intent notification) {
        this.context = context;
        this.notification = notification;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = ((TransferService.LocalBinder) binder).getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    @Override
    public void report(byte percent, String name) {
        // Read once into a local so that a disconnect between the null check and the call cannot
        // leave a null reference.
        final TransferService transferService = service;
        if (transferService != null) {
            transferService.showProgress(percent, name, notification);
        }
    }

    @Override
    public void stop(FileOperationBatch batch) {
        super.stop(batch);
        final TransferService transferService = service;
        // Checked only after super.stop has run; with no service bound, nothing is finished.
        if (users.get() == 0 && transferService != null) {
            transferService.finish();
        }
    }
}
