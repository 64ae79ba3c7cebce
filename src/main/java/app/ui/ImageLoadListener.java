/*
 * Receives a finished bitmap load and, unless the holder's own load task is in one of the states
 * tested below, decodes the bitmap and posts it with its orientation to the UI thread.
 */
package app.ui;

import android.app.Activity;
import android.graphics.Bitmap;

import java.util.concurrent.Callable;

import app.image.BitmapLoader;
import util.tasks.AbstractTask;
import util.tasks.ComputableTask;
import util.tasks.TaskCallback;

public final class ImageLoadListener implements TaskCallback {
    public final ScalingBitmapViewHolder owner;

    @Override
    public final void onTaskDone(final ComputableTask task) {
        final AbstractBitmapViewHolder owner = (AbstractBitmapViewHolder)this.owner;
        final AbstractTask loadTask = owner.loadTask;
        if(loadTask != null) {
            int state = loadTask.state;
            // Skips when bit 4 is set or the low two bits equal 1: state 5 or 9 skips, while state
            // 2 proceeds.
            boolean done = (state&4) == 4 || (state&3) == 1;
            if (done) return;
        }

        // A failed decode returns quietly, leaving the view unchanged.
        Bitmap bitmap = AbstractBitmapViewHolder.decodeBitmap(task);
        if(bitmap == null) {
            return;
        }

        final Callable callable = task.callable;
        // Only BitmapLoader callables report an orientation; any other callable gets 0.
        final int orientation = (callable instanceof BitmapLoader) ?
                ((BitmapLoader)callable).getOrientation() : 0;
        ((Activity)owner.bitmapView.getContext()).runOnUiThread(new x0.i_2(owner, bitmap, orientation, 5));
    }

    public ImageLoadListener(final ScalingBitmapViewHolder bindScalingImageView2) {
        this.owner = bindScalingImageView2;
    }
}
