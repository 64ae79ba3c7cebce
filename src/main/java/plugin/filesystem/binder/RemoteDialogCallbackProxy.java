/*
 * Sends dialog requests to a callback in another process: showMessage packs the type, title and
 * message into a Parcel, runs transaction 1 on the held binder and returns the reply string.
 */
package plugin.filesystem.binder;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class RemoteDialogCallbackProxy implements RemoteDialogCallback
{
    public final IBinder remote;

    public RemoteDialogCallbackProxy(IBinder object)
    {
        remote = object;
    }

    @Override
    public final IBinder asBinder()
    {
        return remote;
    }

    public final String showMessage(int type, String title, String message) throws RemoteException
    {
        // Both Parcels come from the pool and are recycled in finally, even when transact or
        // readException throws.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        String result;
        try
        {
            data.writeInterfaceToken("com.android.tcplugins.FileSystem.IRemoteDialogCallback");
            data.writeInt(type);
            data.writeString(title);
            data.writeString(message);
            remote.transact(1, data, reply, 0);
            // Any exception the remote side reported is rethrown here, so the result string is
            // read only on success.
            reply.readException();
            result = reply.readString();
        }
        finally
        {
            reply.recycle();
            data.recycle();
        }
        return result;
    }
}
