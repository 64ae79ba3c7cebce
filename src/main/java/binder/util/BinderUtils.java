package binder.util;

import android.os.Parcel;

/** Checks the interface token that a client writes first into each request. */
public final class BinderUtils {
    private BinderUtils() {
    }

    public static void enforceInterface(Parcel data, String descriptor) {
        data.enforceInterface(descriptor);
    }
}
