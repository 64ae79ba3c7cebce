/*
 * Detail page holder whose image can be zoomed. Besides the base class load, createLoadTask may
 * submit a BlurBitmapTask kept in pendingTask. showBitmap hands the bitmap to the scaling view
 * through a BitmapScalingSource. unbind cancels both tasks, and cancelTask also switches whether
 * the view consumes touches.
 */
package app.ui;

import android.graphics.Bitmap;
import android.view.View;

import com.lorsalor.widget.ScalingBitmapView;

import image.decode.BlurBitmapTask;
import app.check.MediaChecks;
import app.media.image.DecodeParams;
import app.scaling.ScalingHost;
import media.metadata.ImageInfoWrapper;
import util.tasks.ComputableTask;

/**
 * Detail display with scaling
 */
public final class ScalingBitmapViewHolder extends ClickableItemHolder implements ScalingHost {
    public static final int DEFAULT_SCALE = 0;

    public ComputableTask pendingTask;
    public ScaleState scalingState;


    public ScalingBitmapViewHolder(View view, DetailPagerFragment adapter,
                                   DecodeParams sizeSpec) {
        super(view, adapter, sizeSpec);
        bitmapView.setOnClickListener(this);
        ((ScalingBitmapView) bitmapView).setScalingListener(adapter);
    }

    @Override
    public final void unbind() {
        // The base unbind runs first; the blur task is then cancelled the same way as loadTask.
        super.unbind();
        if (pendingTask != null) {
            final TaskExecutor taskExecutor = TaskExecutor.getInstance();
            final ComputableTask previousTask = pendingTask;
            previousTask.cancelInternal(false);
            taskExecutor.cancelTask(previousTask);
            pendingTask = null;
        }
    }

    @Override
    public final ComputableTask createLoadTask() {
        ComputableTask submitted = null;
        // The blur task is submitted only when the item has a preview or its result is
        // ImageInfoWrapper.DEFAULT, and then only when currentResult() is not DEFAULT; otherwise
        // pendingTask becomes null.
        if (MediaChecks.hasPreview(boundItem) || boundItem.getResult() == ImageInfoWrapper.DEFAULT) {
            ImageInfoWrapper source = boundItem.currentResult();
            if (source != ImageInfoWrapper.DEFAULT) {
                BlurBitmapTask task = new BlurBitmapTask(source, boundItem, sizeSpec);

                // The active holder, or none, loads first
                int priority = adapter.currentPage != null && adapter.currentPage != this ?
                        64 : 16;
                // The ScalingLoadCallback receives this holder, so the blur result is handled by
                // it.
                submitted = TaskExecutor.getInstance().submitCallable(task, (byte) priority, new ScalingLoadCallback(this));
            }
        }
        pendingTask = submitted;
        // The base load task is still created and returned, and the blur task runs alongside it.
        return super.createLoadTask();
    }

    /**
     * Only the bitmap reaches the scaling view, wrapped with this holder; the rotation argument is
     * not passed on.
     */
    @Override
    public final void showBitmap(Bitmap bitmap, int rotation) {
        ((ScalingBitmapView) bitmapView).setScalingDataSource(new BitmapScalingSource(this, bitmap));
    }

    @Override
    public final void cancelTask(boolean addToPending) {
        super.cancelTask(addToPending);
        ((ScalingBitmapView) bitmapView).setConsumeTouch(addToPending);
    }
}
