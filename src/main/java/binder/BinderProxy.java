/*
 * Wraps an IBinder as an IInterface whose asBinder returns the same binder it was built with.
 */
package binder;

import android.os.IBinder;
import android.os.IInterface;

public final class BinderProxy implements BinderInterface, IInterface {
    public final IBinder binder;

    public BinderProxy(IBinder binder) {
        this.binder = binder;
    }
    @Override
    public final IBinder asBinder() {
        return binder;
    }
}
