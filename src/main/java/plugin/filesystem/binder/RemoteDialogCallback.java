package plugin.filesystem.binder;

import android.os.IInterface;

/** Client's dialog callback ("com.android.tcplugins.FileSystem.IRemoteDialogCallback"). */
public interface RemoteDialogCallback extends IInterface {
}
