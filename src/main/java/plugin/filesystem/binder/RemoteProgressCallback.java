package plugin.filesystem.binder;

import android.os.IInterface;

/** Client's progress callback ("com.android.tcplugins.FileSystem.IRemoteProgressCallback"). */
public interface RemoteProgressCallback extends IInterface {
}
