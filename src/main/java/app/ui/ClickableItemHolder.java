/*
 * Shows one media entry as a page with a bitmap, starts a background decode for it, reports errors
 * in a text view and turns a short tap into a click. bind tags the view with the entry, can make
 * this holder the adapter's current page and installs the touch listener; unbind undoes all three.
 * createLoadTask picks a queue priority from whether this holder is the current page, and
 * cancelTask re-queues a pending task with a new one. onTouch keeps a copy of the down event, and
 * that copy is shared state between calls.
 */
package app.ui;

import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;


import com.lorsalor.widget.BitmapView;
import com.lanmebex.nexususb.importer.R;

import app.log.LogUtil;
import app.decoder.DecoderRegistry;
import app.media.image.DecodeParams;
import app.media.image.DecodeTask;
import app.media.metadata.BitmapRequest;
import app.media.metadata.MediaEntry;
import media.metadata.ImageInfoWrapper;
import util.tasks.ComputableTask;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;

public class ClickableItemHolder extends AbstractBitmapViewHolder
    implements View.OnTouchListener {
    
    public static final int DEFAULT_FLAGS = 0;
    
    public final DecodeParams loader;
    public final TextView messageView;
    public final SystemUiAwareFragment adapter;
    /**
     * Squared so onTouch can compare squared distances without a square root; with a slop of 8
     * this is 64, so a move of (5, 6) gives 61 and still counts as a click.
     */
    public final int touchSlopSquared;
    public MotionEvent downEvent;
    
    public ClickableItemHolder(View view, SystemUiAwareFragment adapter, DecodeParams loader) {
        super(view, (BitmapView)view.findViewById(R.id.bitmap_view));
        bitmapView.setScaleType((byte) 1);
        // Keeps the holder under its own key, apart from the plain tag that bind sets to the entry
        // and unbind clears.
        view.setTag(Integer.MAX_VALUE, this);
        this.adapter = adapter;
        this.loader = loader;
        this.messageView = (TextView)view.findViewById(R.id.text);
        ViewConfiguration config = ViewConfiguration.get(view.getContext());
        int touchSlop = config.getScaledTouchSlop();
        touchSlopSquared = touchSlop * touchSlop;
    }
    
    @Override
    public final void logError(final String message, final Throwable exception) {
        LogUtil.appendRecord(Level.WARNING, getClass().getSimpleName(), message, exception);
        // logError may run on a worker thread, and views may only be changed on the main thread,
        // so in that case the update is posted to the text view.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            messageView.post(() -> {
                messageView.setVisibility(View.VISIBLE);
                messageView.setText(message);
            });
        } else {
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(message);
        }
    }
    
    @Override
    public final void bind(Object item) {
        bind((MediaEntry)item);
    }
    
    @Override
    void unbind() {
        super.unbind();
        View view = itemView;
        // Clears the entry tag and the touch listener so a recycled view no longer reaches this
        // holder.
        view.setTag(null);
        view.setOnTouchListener(null);
        final TextView textView = messageView;
        // The error text is only reset when logError has made it visible.
        if (textView.getVisibility() == View.VISIBLE) {
            textView.setText(null);
            textView.setVisibility(View.GONE);
        }
    }
    
    public void onUnbound() {}
    
    @Override
    public final void bind(MediaEntry entry) {
        super.bind(entry);
        View view = itemView;
        view.setTag(entry);
        // Upon binding, make this the current page if it shows the current entry
        if (((MediaDetailFragment)adapter.host).dataSource.currentEntry == entry) {
            adapter.setCurrentPage(this);
        }
        // The touch listener is attached last, after the entry and current page are set.
        view.setOnTouchListener(this);
    }
    
    @Override
    public final Drawable placeholderFor(MediaEntry entry) {
        return adapter.fragmentState.getIcon(entry.getType());
    }

    @Override
    public final DecodeParams createScaleSpec() {
        return loader;
    }

    public void onSelectedChanged(boolean selected) {
    }

    @Override
    public ComputableTask createLoadTask() {
        // Treated as foreground when no page is current or this one is, which selects priority 16
        // instead of 64.
        boolean fore = adapter.currentPage == null || adapter.currentPage == this;
        ImageInfoWrapper image = adapter.resolveSource(boundItem, fore);
        // No task is started when no source or no decoder is found; null is returned instead.
        if (image == null)
            return null;
        BitmapRequest request = new BitmapRequest(loader, image.info.getRotation(), null);
        TaskExecutor executor = TaskExecutor.getInstance();
        DecodeTask work = DecoderRegistry.createDecodeTask(image, request);
        if (work == null)
            return null;
        ComputableTask task = TaskExecutor.createTask(
                executor.nextTaskId(fore ? (byte) 16 : (byte) 64),
                work, this);
        executor.mainExecutor.execute(task);
        return task;
    }
    
    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // The event is copied with obtain because the passed one is recycled after dispatch; any
        // older copy is recycled first.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (event.getPointerCount() == 1) {
                if (downEvent != null) downEvent.recycle();
                downEvent = MotionEvent.obtain(event);
                return true;
            } else if (downEvent != null) {
                downEvent.recycle();
                downEvent = null;
            }
        } else if (downEvent != null) {
            // only onClick in distances within motion threshold
            int deltaX = (int) (event.getX() - downEvent.getX());
            int deltaY = (int) (event.getY() - downEvent.getY());
            int threshold = touchSlopSquared;
            // Moving past the slop drops the tracked down event, so the later up gives no click;
            // every event is consumed while tracking.
            if (deltaX * deltaX + deltaY * deltaY > threshold) {
                if (downEvent != null) {
                    downEvent.recycle();
                    downEvent = null;
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                onClick(v);
                if (downEvent != null) {
                    downEvent.recycle();
                    downEvent = null;
                }
            }
            return true;
        }
        // Events are not consumed when no down event is being tracked.
        return false;
    }
    
    public void cancelTask(boolean fore) {
        TaskExecutor executor = TaskExecutor.getInstance();
        ComputableTask task = loadTask;
        int priority = fore ? 16 : 64;
        // Only tasks in state 0 are touched; remove succeeds only while the task still waits in
        // the queue, and then it gets a new id for the chosen priority and is queued again.
        if (task != null && task.state == 0) {
            ThreadPoolExecutor mainExecutor = executor.mainExecutor;
            // Requeue a pending task with the new priority
            if (mainExecutor.remove(task)) {
                task.timestamp = executor.nextTaskId((byte)priority);
                mainExecutor.execute(task);
            }
        }
    }

}
