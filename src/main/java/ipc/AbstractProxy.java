/*
 * Client-side base for a Binder interface: it holds the remote IBinder, builds request parcels
 * stamped with the descriptor, and sends them with transact. Callers take a parcel from
 * obtainRequest, write arguments, then pass it to one of the transact helpers. Each helper
 * recycles the request; the two that return a reply leave recycling that reply to the caller.
 */
package ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class AbstractProxy implements IInterface {
    public final IBinder remote;
    public final String descriptor;
    /**
     * Read only by obtainRequest, where every value yields the same request.
     */
    public final int kind;

    public AbstractProxy(IBinder binder, String descriptor, int kind) {
        this.kind = kind;
        this.remote = binder;
        this.descriptor = descriptor;
    }

    @Override // android.os.IInterface
    public final IBinder asBinder() {
        return this.remote;
    }

    public final void transactOneWay(Parcel parcel, int code) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            // Flags 0 make a blocking call. readException rethrows any exception the remote side
            // wrote into the reply, and both parcels are recycled either way.
            this.remote.transact(code, parcel, reply, 0);
            reply.readException();
        } finally {
            parcel.recycle();
            reply.recycle();
        }
    }

    public final Parcel transactForResult(Parcel parcel, int code) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            this.remote.transact(code, parcel, reply, 0);
            reply.readException();
            return reply;
        } catch (RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            parcel.recycle();
        }
    }

    public final Parcel obtainRequest() {
        switch (this.kind) {
            case 0: {
                Parcel request = Parcel.obtain();
                request.writeInterfaceToken(this.descriptor);
                return request;
            }
            default: {
                Parcel request = Parcel.obtain();
                request.writeInterfaceToken(this.descriptor);
                return request;
            }
        }
    }

    public final Parcel transactForReply(Parcel parcel, int code) {
        try {
            Parcel reply = Parcel.obtain();
            try {
                this.remote.transact(code, parcel, reply, 0);
                reply.readException();
                return reply;
            } catch (RuntimeException e) {
                reply.recycle();
                throw e;
            } finally {
                parcel.recycle();
            }
        } catch (RemoteException e) {
            // A RemoteException leaves unchecked through sneakyThrow, so this method needs no
            // throws clause.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
