/*
 * Opens any FileNode as a ParcelFileDescriptor by serving its FileChannel through
 * StorageManager.openProxyFileDescriptor. A mode containing t deletes an existing file first, and
 * one containing w opens for writing; for example, "rwt" deletes and then writes, and "r" reads.
 * All proxy callbacks share one lazily started handler thread.
 */
package app.storage.docs;

import android.content.Context;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;

import app.util2.AppUtils;

import storage.file.FileNode;

import java.io.IOException;
import java.nio.channels.FileChannel;

public abstract class ProxyFileDescriptors {
    public static final HandlerThread bridgeThread = new HandlerThread("ParcelFileDescriptorBridge");

    public static ParcelFileDescriptor openProxyDescriptor(Context context, FileNode fileNode, String str, CancellationSignal cancellationSignal) throws IOException {
        FileChannel openChannel;
        StorageManager storageManager = (StorageManager) context.getSystemService("storage");
        // 't' (truncate) in the mode: drop the existing content first
        if (str.indexOf(116) >= 0 && fileNode.exists()) {
            fileNode.delete();
        }
        // 'w' in the mode: open for writing, otherwise for reading
        if (str.indexOf(119) >= 0) {
            openChannel = fileNode.openWriteChannel();
        } else {
            openChannel = fileNode.openReadChannel();
        }
        HandlerThread handlerThread;
        // The lock makes the alive check and the start a single step, so two callers cannot both
        // start the thread, which would throw IllegalThreadStateException.
        synchronized (ParcelFileDescriptor.class) {
            handlerThread = bridgeThread;
            if (!handlerThread.isAlive()) {
                handlerThread.start();
            }
        }
        // The ChannelProxyCallback now owns the channel and closes it on release or when the
        // signal is cancelled.
        return storageManager.openProxyFileDescriptor(AppUtils.getModeFlags(str), new ChannelProxyCallback(openChannel, cancellationSignal), new Handler(handlerThread.getLooper()));
    }
}
