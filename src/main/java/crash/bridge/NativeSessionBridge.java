/*
 * Stands in for a native session source that may not exist yet: each query reads the current
 * delegate and answers with noOpSession or false while it is unset. The constructor registers a
 * callback with the deferred sink. openSession logs at verbose level, then queues a SessionHandler
 * on that sink instead of opening the session directly.
 */
package crash.bridge;

import android.util.Log;

import androidx.activity.h_2;

import callback.BoundCallback;

import deferred.Deferred;

import files.NativeSessionFiles;

import handler.SessionHandler;

import java.util.concurrent.atomic.AtomicReference;

import provider.DeferredProvider;

import session.SessionData;

public final class NativeSessionBridge implements NativeSessionSource {

    public static final NativeSessionFiles noOpSession =
            new NativeSessionFiles((h_2) null);

    public final AtomicReference<NativeSessionSource> delegate = new AtomicReference<>(null);
    public final Deferred sink;

    public NativeSessionBridge(Deferred sink) {
        this.sink = sink;
        BoundCallback callback = new BoundCallback(23, this);
        ((DeferredProvider) sink).whenAvailable(callback);
    }

    @Override
    public final NativeSessionFiles findSession(String sessionId) {
        // Reading the reference once keeps the null check and the call on the same delegate, even
        // if the reference changes concurrently.
        NativeSessionSource source = delegate.get();
        return source == null ? noOpSession : source.findSession(sessionId);
    }

    @Override
    public final boolean isReady() {
        NativeSessionSource source = delegate.get();
        return source == null ? false : source.isReady();
    }

    @Override
    public final boolean hasSession(String sessionId) {
        NativeSessionSource source = delegate.get();
        return source == null ? false : source.hasSession(sessionId);
    }

    @Override
    public final void openSession(
            String sessionId, String reportPath, long sessionStartTimestampMillis,
            SessionData maxCustomExceptionEvents) {
        String message = h_2.x("Deferring native open session: ", sessionId);
        // The message is built even when verbose logging is off for this tag.
        if (Log.isLoggable("FirebaseCrashlytics", Log.VERBOSE)) {
            Log.v("FirebaseCrashlytics", message, null);
        }
        ((DeferredProvider) sink).whenAvailable(new SessionHandler(
            sessionId,
            reportPath,
            sessionStartTimestampMillis,
            maxCustomExceptionEvents,
            3));
    }

}
