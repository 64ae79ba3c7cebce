// Stand-in for Firebase Crashlytics, which is not served: only the members the app calls. It logs
// to logcat and reports nothing.
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        Log.i("FirebaseCrashlytics", message);
    }

    public void recordException(Throwable throwable) {
        if (throwable != null) {
            Log.w("FirebaseCrashlytics", "recorded", throwable);
        }
    }
}
