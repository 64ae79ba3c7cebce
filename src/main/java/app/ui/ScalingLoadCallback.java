package app.ui;

import android.app.Activity;
import android.graphics.Bitmap;

import image.decode.BlurBitmapTask;
import util.tasks.ComputableTask;
import util.tasks.TaskCallback;

/**
 * Shows the blurred preview of a photo page until its full bitmap arrives.
 */
public final class ScalingLoadCallback implements TaskCallback {
    public final ScalingBitmapViewHolder holder;

    public ScalingLoadCallback(ScalingBitmapViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onTaskDone(ComputableTask task) {
        final Bitmap bitmap = AbstractBitmapViewHolder.decodeBitmap(task);
        if (bitmap == null) {
            return;
        }
        ((Activity) holder.bitmapView.getContext()).runOnUiThread(() -> {
            // The full image, once shown, is kept.
            if (holder.pendingTask == task && holder.bitmapView.content == null) {
                holder.bitmapView.setBitmap(bitmap, ((BlurBitmapTask) task.callable).getPriority());
            }
        });
    }
}
