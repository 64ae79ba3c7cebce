/*
 * Shared state between crash reporting and analytics: it starts with a buffering listener, an
 * empty pending list and a no-op sink, and registers an AnalyticsEventListener that later swaps in
 * the real listener and sink.
 */
package app.crash.analytics;

import support.NoOpSink;

import components.SubscriberRegistry;

import inject.SubscriberSource;

import events.EventSink;

import listeners.EventListener;
import listeners.PendingEventListener;

import java.util.ArrayList;

public final class EventBridge {
    /**
     * Volatile, so unsynchronized readers such as logBundle see the swap made under the bridge's
     * lock.
     */
    public volatile EventListener listener;
    public final ArrayList pending;
    public volatile EventSink sink;

    public EventBridge(SubscriberSource subscriberSource) {
        PendingEventListener pendingEventListener = new PendingEventListener();
        this.listener = pendingEventListener;
        this.pending = new ArrayList();
        this.sink = new NoOpSink(29);
        ((SubscriberRegistry) subscriberSource).register(new AnalyticsEventListener(this));
    }
}
