package androidx.emoji2.text;

import android.os.Handler;
import android.os.Looper;

import app.task.BackgroundTask;
import app.ui.DelayedFragmentCall;
import app.ui.MassStorageFragment;
import buffers.SectorDevice;
import com.lanmebex.nexususb.NexusUsbApplication;
import scsi.StorageUnit;

import java.io.IOException;

/**
 * The app's own task under a minified name. Kind 11: mounts the file system of a storage unit
 * (BackgroundTask kind 8) off the main thread, then opens it in the mass-storage screen.
 */
public final class o_2 implements Runnable {
    public final Object owner;
    public final Object target;
    public final Object context;
    public final int kind;

    public o_2(Object owner, Object target, Object context, int kind) {
        this.owner = owner;
        this.target = target;
        this.context = context;
        this.kind = kind;
    }

    @Override
    public void run() {
        final MassStorageFragment fragment = (MassStorageFragment) owner;
        final Handler main = new Handler(Looper.getMainLooper());
        try {
            final SectorDevice fileSystem =
                    new BackgroundTask((StorageUnit) target, (NexusUsbApplication) context).mountFileSystem();
            if (fileSystem != null) {
                main.post(() -> fragment.executor.execute(new DelayedFragmentCall(fragment, fileSystem, 0)));
            }
        } catch (IOException e) {
            main.post(() -> fragment.logError("Mount failed", e));
        }
    }
}
