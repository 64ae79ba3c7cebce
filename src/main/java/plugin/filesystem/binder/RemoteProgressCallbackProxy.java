/*
 * Wraps a remote progress-callback binder so it can stand in as a RemoteProgressCallback; asBinder
 * returns that binder.
 */
package plugin.filesystem.binder;

import android.os.IBinder;

public final class RemoteProgressCallbackProxy implements RemoteProgressCallback
{
    public final IBinder remote;

    public RemoteProgressCallbackProxy(IBinder object)
    {
        remote = object;
    }

    @Override
    public final IBinder asBinder()
    {
        return remote;
    }
}
