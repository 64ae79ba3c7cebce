/*
 * Forwards file system change events either to remote search listeners or to the application,
 * chosen by the constructor. Mode 0 keeps a list of listener binders in target, and mode 1 keeps
 * the application. In mode 0, a state-0 event sends transaction 2 to each listener when a file
 * system is given and transaction 3 when it is null. Any binder whose call throws RemoteException
 * is dropped from the list.
 */
package app.ixridor;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.lorsalor.fs.IFileSystem;
import com.lanmebex.nexususb.FileSystemListener;
import com.lanmebex.nexususb.importer.NexusUsbImporterApplication;

import app.storage.docs.StorageVolume2;

import java.util.ArrayList;

/**
 * Adapts the FileSystem Listener to the NMI search listeners, or to the application.
 */
public final class ListenerNotifier implements FileSystemListener {
    /**
     * An ArrayList of IBinder in mode 0 and the application in mode 1; mode decides which cast is
     * made.
     */
    public final Object target;
    public int mode = 0;

    public ListenerNotifier() {
        final ArrayList<IBinder> list = new ArrayList<>(3);
        target = list;
    }

    /**
     * The kind argument is unused, so this builds the list mode.
     */
    public ListenerNotifier(final int kind) {
        this();
    }

    public ListenerNotifier(final NexusUsbImporterApplication application) {
        mode = 1;
        target = application;
    }

    /**
     * Sends transaction 2 with no reply parcel and recycles the data parcel in finally, whether or
     * not the call fails.
     */
    public final void notifyBinder(final IBinder binder) {
        final Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.lorsalor.ixridor.INmiSearchListener");
            try {
                binder.transact(2, data, null, 0x0);
            } catch (RemoteException e) {
                ((ArrayList<IBinder>) target).remove(binder);
            }
            return;
        } finally {
            data.recycle();
        }
    }

    @Override // com.lanmebex.nexususb.FileSystemListener
    public void onFileSystemChanged(final int state, final IFileSystem fs) {
        int i = this.mode;
        if (i != 0) {
            // Mode 1 acts only for a non-null file system that is not a StorageVolume2, and only
            // while the application is not ready.
            if (!(fs instanceof StorageVolume2) && fs != null) {
                NexusUsbImporterApplication app = (NexusUsbImporterApplication) this.target;
                if (!app.isReady()) {
                    app.runWhenReady(null);
                    return;
                }
                return;
            }
            return;
        }
        if (state == 0) {
            final ArrayList<IBinder> list = (ArrayList<IBinder>) target;
            // Walks the list from the end so a binder removed on failure does not shift the ones
            // still to visit.
            for (int index = list.size(); --index >= 0;) {
                if (fs != null) {
                    notifyBinder(list.get(index));
                } else {
                    final IBinder binder = list.get(index);
                    final Parcel data = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("com.lorsalor.ixridor.INmiSearchListener");
                        try {
                            binder.transact(3, data, null, 0x0);
                        } catch (RemoteException e) {
                            ((ArrayList<IBinder>) target).remove(binder);
                        }
                    } finally {
                        data.recycle();
                    }
                }
            }
        }
    }
}
