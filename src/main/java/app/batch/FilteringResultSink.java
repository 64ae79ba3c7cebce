/*
 * Decorator that sits in front of another ScanResultListener and drops entries its Filter rejects.
 * Batches and playlist lists are copied through filterList before they are forwarded. A single add
 * goes through only when accepted. Errors, finish signals and removals pass through untouched.
 */
package app.batch;

import app.log.Filter;

import java.util.ArrayList;
import java.util.List;

public final class FilteringResultSink implements ScanResultListener {
    public final Filter filter;
    public final ScanResultListener delegate;

    public FilteringResultSink(Filter filter, ScanResultListener listener) {
        this.filter = filter;
        delegate = listener;
    }

    @Override
    public void logError(String context, Throwable t) {
        delegate.logError(context, t);
    }

    @Override
    public void onBatchReady(List newItems) {
        newItems = filterList(newItems);
        delegate.onBatchReady(newItems);
    }

    @Override
    public void onFinished() {
        delegate.onFinished();
    }

    @Override
    public void add(Object entry) {
        if (filter.accept(entry)) {
            delegate.add(entry);
        }
    }

    /**
     * Builds a new list of the accepted elements in their original order, so the caller's list is
     * not modified. An empty input gives an empty list.
     */
    public ArrayList filterList(List list) {
        ArrayList out = new ArrayList();
        for (Object o : list) {
            if (filter.accept(o)) {
                out.add(o);
            }
        }
        return out;
    }

    @Override
    public void remove(Object node) {
        // Removals are not filtered, so any entry added earlier can still be taken out.
        delegate.remove(node);
    }

    @Override
    public void replaceItem(Object existing, int index, Object replacement) {
        // A rejected replacement becomes a removal of the existing entry. An item that stops
        // passing therefore leaves the delegate's list instead of staying there in its old form.
        if(filter.accept(replacement)) delegate.replaceItem(existing, index, replacement);
        else delegate.remove(existing);
    }

    @Override
    public void onPlaylistsReady(List playlistEntries) {
        playlistEntries = filterList(playlistEntries);
        delegate.onPlaylistsReady(playlistEntries);
    }
}
