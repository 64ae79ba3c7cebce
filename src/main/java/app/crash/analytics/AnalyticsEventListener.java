/*
 * Routes analytics events and bundles from crash reporting to the analytics connector once one
 * becomes available. Until attachEvents succeeds, the shared EventBridge keeps a buffering
 * listener and a no-op sink, and forwardEvent stores each event in the bridge's pending list.
 * attachEvents looks up the connector registration, replays the buffered events into a new
 * forwarding task, and swaps the bridge's listener and sink under the bridge's lock. forwardEvent
 * takes the same lock, so no event can slip in between the replay and the swap.
 */
package app.crash.analytics;

import android.os.Bundle;
import android.util.Log;

import app.analytics.AnalyticsTask;

import com.google.android.gms.internal.measurement.u_2;

import connector.AnalyticsConnector;
import connector.AnalyticsConnectorImpl;

import events.EventSink;
import events.SessionListener;

import inject.Provider;
import inject.Subscriber;

import listeners.EventListener;
import listeners.PendingEventListener;

import session.AnalyticsEvent;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public final class AnalyticsEventListener implements EventListener, EventSink, Subscriber {
    public final EventBridge hub;

    public AnalyticsEventListener(EventBridge eventBridge) {
        this.hub = eventBridge;
    }

    @Override
    public final void attachEvents(Provider provider) {
        EventBridge eventBridge = this.hub;
        eventBridge.getClass();
        Log.isLoggable("FirebaseCrashlytics", 3);
        // The provider is read once here; the later cast to AnalyticsConnectorImpl throws
        // ClassCastException for any other connector type.
        AnalyticsConnector analyticsConnector = (AnalyticsConnector) provider.get();
        AnalyticsTask connectorTask = new AnalyticsTask(18, analyticsConnector);
        u_2 registration = new u_2(11, 0);
        AnalyticsConnectorImpl analyticsConnectorImpl = (AnalyticsConnectorImpl) analyticsConnector;
        // Registration is tried under "clx" first and under "crash" only when that returns null;
        // if both return null, the bridge keeps buffering and its sink stays a no-op.
        u_2 handle = analyticsConnectorImpl.query(registration, "clx");
        if (handle == null) {
            Log.isLoggable("FirebaseCrashlytics", 3);
            handle = analyticsConnectorImpl.query(registration, "crash");
        }
        if (handle != null) {
            Log.isLoggable("FirebaseCrashlytics", 3);
            AnalyticsTask analyticsTask = new AnalyticsTask(17);
            SessionListener sessionListener = new SessionListener(connectorTask, TimeUnit.MILLISECONDS);
            synchronized (eventBridge) {
                // Replay the events collected before the connector was available
                for (AnalyticsEvent event : (ArrayList<AnalyticsEvent>) eventBridge.pending) {
                    analyticsTask.forwardEvent(event);
                }
                // The registration object keeps the new task and session listener, and the bridge
                // switches to them in the same locked block, so events after this go straight to
                // analyticsTask.
                registration.Y = analyticsTask;
                registration.X = sessionListener;
                eventBridge.listener = analyticsTask;
                eventBridge.sink = sessionListener;
            }
        }
    }

    @Override
    public final void forwardEvent(AnalyticsEvent event) {
        EventBridge eventBridge = this.hub;
        synchronized (eventBridge) {
            // While the buffering listener is still installed, each event is kept in pending for
            // the later replay and is also passed to that listener.
            if (eventBridge.listener instanceof PendingEventListener) {
                eventBridge.pending.add(event);
            }
            eventBridge.listener.forwardEvent(event);
        }
    }

    @Override
    public final void logBundle(Bundle bundle) {
        // Not synchronized; it reads the volatile sink, so a bundle logged before attachment goes
        // to the no-op sink and is not replayed.
        this.hub.sink.logBundle(bundle);
    }
}
