/*
 * Server-side Binder base. It registers itself as the local interface for its descriptor and
 * routes incoming transactions to dispatchTransaction.
 */
package ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import binder.util.BinderUtils;

public abstract class BinderStub extends Binder implements IInterface {
    public BinderStub(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override // android.os.IInterface
    public final IBinder asBinder() {
        return this;
    }

    /**
     * Subclasses override this to handle a code and return true; the default reports every code as
     * unhandled.
     */
    public boolean dispatchTransaction(int code, Parcel data, Parcel reply) {
        return false;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes above the user range go to the framework first.
        if (code > 16777215) {
            if (super.onTransact(code, data, reply, flags)) {
                return true;
            }
        } else {
            // Codes in the user range are checked against this stub's descriptor before dispatch.
            // Framework codes that super leaves unhandled reach dispatchTransaction without that
            // check.
            BinderUtils.enforceInterface(data, getInterfaceDescriptor());
        }
        return dispatchTransaction(code, data, reply);
    }
}
