/*
 * Keeps a list of scanned items, a selection set and the scan status (finished flag and error),
 * and forwards each change to one optional listener. The items list also serves as the lock for
 * the status fields and the listener field. Callbacks run after that lock is released. A new
 * listener gets a replay of the current state, wrapped by the filter when one is set. The
 * selection is a separate synchronized set, and a filter change prunes it.
 */
package app.batch;

import android.app.Application;

import app.log.Filter;
import app.list.ItemRemoval;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ObservableListViewModel extends androidx.lifecycle.AndroidViewModel implements ScanResultListener {

    /**
     * Its monitor also guards listener, finished, error and errorMessage.
     */
    public final ArrayList items = new ArrayList();
    /**
     * This is a synchronized set, so iterating it requires holding its lock, as filterItems and
     * getSelectedSet do.
     */
    public final Set selected = Collections.synchronizedSet(new HashSet());

    public Filter filter;
    public ScanResultListener listener;
    public boolean finished;
    public String errorMessage;
    public Throwable error;

    public ObservableListViewModel(Application application) {
        super(application);
    }

    @Override
    public final void logError(final String message, final Throwable error) {
        final ScanResultListener callback;
        synchronized (items) {
            // Once an error is stored, later setListener calls replay only the error.
            errorMessage = message;
            this.error = error;
            callback = listener;
        }
        if (callback != null) {
            callback.logError(message, error);
        }
    }

    @Override
    public final void onBatchReady(final List list) {
        final Object callback;
        synchronized (items) {
            // Batches are appended, while onPlaylistsReady clears everything first.
            items.addAll(list);
            callback = listener;
        }
        if (callback != null) {
            ((ScanResultListener) callback).onBatchReady(list);
        }
    }

    @Override
    public final void onPlaylistsReady(final List items) {
        // clearState also empties the selection and resets the finished flag and error, so this
        // call fully replaces the list.
        clearState();
        final Object callback;
        synchronized (this.items) {
            this.items.addAll(items);
            callback = listener;
        }
        if (callback != null) {
            ((ScanResultListener) callback).onPlaylistsReady(items);
        }
    }

    @Override
    public final void onFinished() {
        final Object callback;
        synchronized (items) {
            finished = true;
            callback = listener;
        }
        if (callback != null) {
            ((ScanResultListener) callback).onFinished();
        }
    }

    @Override
    public final void add(final Object item) {
        final Object callback;
        synchronized (items) {
            items.add(item);
            callback = listener;
        }
        if (callback != null) {
            ((ScanResultListener) callback).add(item);
        }
    }

    public final ArrayList getItemsCopy() {
        synchronized (items) {
            return new ArrayList(items);
        }
    }

    public final void filterItems(Collection selected) {
        final Filter mediaFilter = filter;
        if (mediaFilter != null) {
            // Locks the given collection, which setFilter passes as the synchronized selection,
            // and removes each entry the filter rejects.
            synchronized (selected) {
                for (final Iterator i = selected.iterator(); i.hasNext(); ) {
                    if (!mediaFilter.accept(i.next())) {
                        i.remove();
                    }
                }
            }
        }
    }

    public void clearState() {
        // The selection is cleared under its own lock, outside the items lock.
        selected.clear();
        synchronized (items) {
            error = null;
            errorMessage = null;
            finished = false;
            items.clear();
        }
    }

    /**
     * Replays the current state to the new listener, wrapped by the filter if any. On a stored
     * error it gets only logError. Otherwise it gets onPlaylistsReady with a snapshot, then
     * onFinished if the scan finished. Null just detaches.
     */
    public void setListener(final ScanResultListener callback) {
        final ScanResultListener listener = (callback != null) ? wrapListener(callback) : callback;
        List itemsCopy = Collections.EMPTY_LIST;
        boolean finished = false;
        Throwable error = null;
        String errorMessage = null;
        synchronized (items) {
            this.listener = listener;
            // error is assigned inside the condition. With a null listener the else branch runs,
            // but nothing is called afterwards.
            if ((listener != null) && ((error = this.error) == null)) {
                itemsCopy = new ArrayList(items);
                finished = this.finished;
            } else {
                errorMessage = this.errorMessage;
            }
        }
        if (listener != null) {
            if (error == null) {
                // The replay runs outside the lock.
                listener.onPlaylistsReady(itemsCopy);
                if (finished) {
                    listener.onFinished();
                }
            } else {
                listener.logError(errorMessage, error);
            }
        }
    }

    public ScanResultListener wrapListener(final ScanResultListener callback) {
        if (filter == null) {
            return callback;
        }
        // The sink keeps the original callback as delegate, which setFilter unwraps.
        return new FilteringResultSink(filter, callback);
    }

    public final void setFilter(final Filter filter) {
        // The same filter instance changes nothing. A new filter prunes the selection and re-sends
        // the filtered snapshot to the listener.
        if (filter == this.filter) return;
        this.filter = filter;
        filterItems(selected);
        final Object callback;
        // The current sink is unwrapped so that the raw callback gets the new filter instead of
        // being wrapped twice.
        setListener((callback = listener) instanceof FilteringResultSink ?
                ((FilteringResultSink) callback).delegate : (ScanResultListener) callback);
    }

    public final HashSet getSelectedSet() {
        synchronized (selected) {
            // Copying under the set's lock gives a consistent snapshot.
            return new HashSet(selected);
        }
    }

    /**
     * Returns the index of the first item the filter accepts, or -1. For items [a, b, c] and a
     * filter matching b, the result is 1.
     */
    public final int indexOfItem(final Filter filter) {
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                if (filter.accept(items.get(i))) {
                    return i;
                }
            }
        }
        return -1;
    }

    public void notifyRemoved(final Object removed, final ScanResultListener scanResultListener) {
        if (scanResultListener != null && removed != null) {
            // A removed item is also unselected before the listener is told.
            setSelected(removed, false);
            scanResultListener.remove(removed);
        }
    }

    public final void removeItem(final ItemRemoval filter) {
        final Object callback;
        final Object item;
        synchronized (items) {
            callback = listener;
            // indexOfItem takes the same lock again, which Java monitors allow.
            int index = indexOfItem(filter);
            // When nothing matches, item is null and notifyRemoved does nothing.
            item = ((index == -1) ? null : items.remove(index));
        }
        notifyRemoved(item, (ScanResultListener) callback);
    }

    @Override
    public final void remove(final Object item) {
        final ScanResultListener callback;
        synchronized (items) {
            // The listener is told only if the item really was in the list.
            callback = items.remove(item) ? listener : null;
        }
        notifyRemoved(item, callback);
    }

    public final void setSelected(final Object item, final boolean selected) {
        final Set set = this.selected;
        if (selected) {
            set.add(item);
        } else {
            set.remove(item);
        }
    }

    /**
     * Returns a snapshot of the selection, and subclasses may override it.
     */
    public Collection getItems() {
        return getSelectedSet();
    }

    @Override
    public final void replaceItem(Object newFile, int oldIndex, Object oldFile) {
        final Object original;
        final ScanResultListener callback;
        synchronized (items) {
            // A stale or out-of-range index is replaced by a search for newFile, so index 5 on a
            // 3-item list searches. The slot holding newFile is then overwritten with oldFile.
            if (oldIndex < 0 || oldIndex >= items.size() ||
                    !newFile.equals(items.get(oldIndex))) {
                //Find index given list is out of date
                oldIndex = items.indexOf(newFile);
            }
            // If newFile is not in the list, nothing changes and no callback fires.
            if (oldIndex < 0) {
                return;
            }
            original = items.set(oldIndex, oldFile);
            callback = listener;
        }
        if (callback != null) {
            // The listener gets the replaced element, its index and oldFile.
            callback.replaceItem(original, oldIndex, oldFile);
        }
    }

    @Override
    public void onCleared() {
        // Only the listener is dropped; items and selection stay.
        listener = null;
    }

}
