/*
 * Turns scan callbacks into messages that edit a SortedItemAdapter's list on the handler's looper
 * thread and notify the adapter of each change. Codes: 0 replaces the whole list, 2 appends a
 * batch, 1 inserts one item, 4 removes, 3 replaces, 5 marks the scan finished. Calls made on the
 * looper thread run at once; calls from other threads are queued in order. A ScanControl callback
 * is paused when a full list is applied and resumed when the scan finishes.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.batch.ScanControl;
import app.batch.ScanResultListener;
import callback.BaseCallback;

public final class ListUpdateHandler extends Handler implements ScanResultListener
{

    @Override
    public final void handleMessage(Message message)
    {
        BaseCallback callback;
        final SortedItemAdapter adapter2 = adapter;
        switch(message.what) {
            case 1:
                Object obj = message.obj;
                // A negative index encodes the insertion point as -(point)-1, so -3 inserts at 2;
                // an item already found is not added again.
                int i = adapter2.indexOf(obj);
                if (i < 0)
                {
                    i = -i - 1;
                    adapter2.items.add(i, obj);
                    adapter2.notifyItemRangeInserted(i, 1);
                }
                break;

            case 4:
                adapter2.remove(message.obj);
                break;

            case 3:
                Object[] pair = (Object[]) message.obj;
                Object oldItem = pair[0];
                Object newItem = pair[1];
                int k = message.arg1;
                // The position may be stale, so look the item up again
                if (k < 0 || k >= adapter2.items.size() || !oldItem.equals(adapter2.getItem(k)))
                {
                    // If the item is absent anywhere, the replacement is dropped.
                    k = adapter2.indexOf(oldItem);
                    if (k < 0)
                        return;
                }
                // With a comparator, a replacement that sorts to a different place is removed and
                // reinserted at its sorted position; otherwise it is set in place at k.
                if (adapter2.comparator != null && adapter2.indexOf(newItem) != k)
                {
                    ArrayList items = adapter2.items;
                    items.remove(k);
                    adapter2.notifyDataSetChanged();
                    int l = adapter2.indexOf(newItem);
                    // If the new item is already in the list, only the old item is removed.
                    if (l < 0)
                    {
                        l = -l - 1;
                        items.add(l, newItem);
                        adapter2.notifyItemRangeInserted(l, 1);
                    }
                } else
                {
                    adapter2.set(k, newItem);
                }
                break;

            case 5:
                callback = this.callback;
                if(callback instanceof ScanControl)
                    ((ScanControl) callback).resume();
                super.handleMessage(message);
                break;
        
            case 0:
                callback = this.callback;
                if(callback instanceof ScanControl)
                    ((ScanControl) callback).pause();
                // The adapter's list is emptied and refilled from the message, then sorted when a
                // comparator is set.
                List list = (List)message.obj;
                adapter2.items.clear();
                adapter2.items.addAll(list);
                if(adapter2.comparator != null)
                    try {
                        Collections.sort(adapter2.items, adapter2.comparator);
                    } catch(Exception e) {
                        com.google.firebase.crashlytics.FirebaseCrashlytics crashReporter = com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance();
                        crashReporter.log("Sort Class: ".concat(adapter2.comparator.getClass().getName()));
                        crashReporter.recordException(e);
                    }
                adapter2.notifyDataSetChanged();
                break;

            case 2:
                //noinspection unchecked
                adapter2.addAll(((List)message.obj));
                break;

            default:
                super.handleMessage(message);
                break;
        }
    }

    @Override
    public final void logError(String s, Throwable throwable)
    {
        callback.logError(s, throwable);
    }

    public ListUpdateHandler(SortedItemAdapter adapterOfClickableItems, ScanControl calbasableViews)
    {
        adapter = adapterOfClickableItems;
        callback = calbasableViews;
    }

    @Override
    public final void onBatchReady(List playList)
    {
        dispatch(obtainMessage(2, playList));
    }

    @Override
    public final void onPlaylistsReady(List playList)
    {
        // All queued messages are dropped first, so batches or edits queued before this full list
        // never apply on top of it.
        removeCallbacksAndMessages(null);
        dispatch(obtainMessage(0, playList));
    }

    public final void dispatch(Message message)
    {
        // On the handler's own looper the change applies synchronously and is visible when the
        // call returns; from any other thread it is queued.
        if(Looper.myLooper() == getLooper())
            handleMessage(message);
        else
            sendMessage(message);
    }

    @Override
    public final void onFinished()
    {
        dispatch(obtainMessage(5));
    }

    @Override
    public final void add(Object obj)
    {
        dispatch(obtainMessage(1, obj));
    }

    public BaseCallback callback;
    public final SortedItemAdapter adapter;

    @Override
    public final void remove(Object obj)
    {
        dispatch(obtainMessage(4, obj));
    }

    @Override
    public final void replaceItem(Object obj, int pos, Object replacement)
    {
        // The old and new items travel as a two-element array, with the last known position in
        // arg1.
        dispatch(obtainMessage(3, pos, 0, new Object[] {
            obj, replacement
        }));
    }
}
