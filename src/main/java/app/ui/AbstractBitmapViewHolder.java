/*
 * Shows a decoded bitmap for a bound media entry in a BitmapView, with a placeholder until a load
 * task finishes. bind sets the placeholder and, for BaseExtractor items, builds a size spec. With
 * a positive width it starts or reuses loadTask at once; otherwise it waits for onLayoutChange to
 * report a width. onTaskDone moves to the UI thread and passes the finished task to applyTask,
 * which shows the bitmap with a rotation or a dimmed placeholder. unbind cancels the task and
 * detaches the layout listener, and every step shares boundItem, sizeSpec and loadTask.
 */
package app.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.lorsalor.widget.BitmapView;

import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import callback.BaseCallback;
import app.decode.RotationSource;
import app.media.metadata.BaseExtractor;
import app.media.metadata.MediaEntry;
import app.media.image.DecodeParams;
import app.media.image.ParamsUnion;
import util.tasks.ComputableTask;
import util.tasks.TaskCallback;

/**
 * Holder that displays image content
 */
public abstract class AbstractBitmapViewHolder extends BaseClickableHolder
        implements View.OnLayoutChangeListener, TaskCallback, BaseCallback {
    public final BitmapView bitmapView;
    /**
     * Non-null only while a BaseExtractor is bound; unbind does nothing when it is null.
     */
    public BaseExtractor boundItem;
    public DecodeParams sizeSpec;
    /**
     * The task whose result may still be shown; onTaskDone drops a finished task that is no longer
     * this one.
     */
    public ComputableTask loadTask;

    public AbstractBitmapViewHolder(View view, BitmapView bitmapView) {
        super(view);
        this.bitmapView = bitmapView;
    }

    /**
     * Turns a finished task into a bitmap or null. A stored exception is rethrown so the catch
     * blocks handle it: an InterruptedException yields null silently, and any other Exception is
     * logged and yields null. A bitmap that is already recycled also yields null.
     */
    public static Bitmap decodeBitmap(ComputableTask task) {
        Bitmap bitmap = null;
        try {
            if (task.exception != null) {
                throw task.exception;
            }
            bitmap = (Bitmap) task.result;
            if (bitmap != null && bitmap.isRecycled()) {
                bitmap = null;
            }
        } catch (InterruptedException e) {
            // ignore
        } catch (Exception e) {
            Logger.getLogger("BitmapViewHolder").log(Level.WARNING, "DecodeFailed", e.getCause());
            bitmap = null;
        }
        return bitmap;
    }

    @Override
    public void bind(Object item) {
        bind((MediaEntry) item);
    }

    @Override
    void unbind() {
        if (boundItem != null) {
            boundItem = null;
            sizeSpec = null;
            BitmapView image = bitmapView;
            image.removeOnLayoutChangeListener(this);
            // The cancel steps and clearContent run only when a task exists; without one the view
            // keeps whatever drawable bind set.
            if (loadTask != null) {
                final TaskExecutor taskExecutor = TaskExecutor.getInstance();
                final ComputableTask previousTask = loadTask;
                // The task is cancelled on itself first and then removed from the shared executor.
                previousTask.cancelInternal(false);
                taskExecutor.cancelTask(previousTask);
                loadTask = null;
                image.clearContent();
            }
        }
    }

    public void bind(MediaEntry item) {
        // Rebinding the same instance, compared by identity, does nothing, so an ongoing load is
        // not restarted.
        if (item != boundItem) {
            final String name = item.getName();
            BitmapView image = bitmapView;
            image.setContentDescription(name);
            // The placeholder is set first for every item; items that are not BaseExtractor keep
            // it and never load.
            image.setImageDrawable(placeholderFor(item));

            if (item instanceof BaseExtractor) {
                boundItem = (BaseExtractor) item;
                sizeSpec = createScaleSpec();
                // A width of 0 or less means the view has no usable size yet.
                if (sizeSpec.getWidth2() > 0) {
                    if (loadTask == null) {
                        loadTask = createLoadTask();
                    } else {
                        int flags = loadTask.state;
                        // An existing task is applied at once only when its state has the 4 bit
                        // set or its two low bits equal 1. For example, state 5 (0b101) passes,
                        // while state 2 fails both tests and waits for onTaskDone.
                        if ((flags & 4) == 4 || (flags & 3) == 1) {
                            applyTask(loadTask);
                        }
                    }
                } else {
                    // Wait until we have a size to create the full request
                    image.addOnLayoutChangeListener(this);
                }
            }
        }
    }

    public abstract Drawable placeholderFor(MediaEntry item);

    public DecodeParams createScaleSpec() {
        return new ParamsUnion(bitmapView, bitmapView.getScaleType());
    }

    public abstract ComputableTask createLoadTask();

    public void showBitmap(Bitmap bitmap, int rotation) {
        bitmapView.setBitmap(bitmap, rotation);
    }

    /**
     * The rotation comes from getPriority() of the task's callable when that callable is a
     * RotationSource, and is 0 for any other callable.
     */
    public final void applyTask(ComputableTask task) {
        Bitmap bitmap = decodeBitmap(task);
        if (bitmap != null) {
            int rotate = 0;
            Callable callable = task.callable;
            if (callable instanceof RotationSource) {
                RotationSource decodeTask = ((RotationSource) callable);
                rotate = decodeTask.getPriority();
            }

            showBitmap(bitmap, rotate);
        } else {
            // Show the placeholder dimmed when decoding failed
            final Drawable drawable = placeholderFor(boundItem).getConstantState().newDrawable();
            drawable.setColorFilter(new PorterDuffColorFilter(Integer.MAX_VALUE, PorterDuff.Mode.SRC_ATOP));
            bitmapView.setImageDrawable(drawable);
        }
    }

    /**
     * Handling goes through runOnUiThread, so the view's context must be an Activity. A result
     * that arrives after unbind (or a rebind to another task) is dropped.
     */
    @Override
    public void onTaskDone(ComputableTask task) {
        ((Activity) bitmapView.getContext()).runOnUiThread(() -> { if (task == loadTask) applyTask(task); });
    }

    @Override
    public final void onLayoutChange(View v, int l, int t, int r, int b, int oldl, int oldt, int oldr, int oldb) {
        // Runs on every layout change until the spec reports a positive width; the listener is
        // then removed, so the task is created or applied only once.
        if (sizeSpec.getWidth2() > 0) {
            bitmapView.removeOnLayoutChangeListener(this);
            if (loadTask == null) {
                loadTask = createLoadTask();
            } else {
                int flags = loadTask.state;
                if ((flags & 4) == 4 || (flags & 3) == 1) {
                    applyTask(loadTask);
                }
            }
        }
    }
}
