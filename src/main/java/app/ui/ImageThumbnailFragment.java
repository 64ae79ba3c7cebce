/*
 * Item holder that, on Android P and later, decodes its image with ImageDecoder from a content URI
 * for the bound file, and otherwise uses ClickableItemHolder's loader. createLoadTask queues a
 * DrawableDecoder task on the shared TaskExecutor. onTaskDone then sets the resulting drawable on
 * the view on the UI thread and starts it when it is Animatable.
 */
package app.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import app.media.image.DecodeParams;

import com.lanmebex.nexususb.importer.NexusUsbImporterApplication;
import util.tasks.ComputableTask;

import java.util.concurrent.Callable;

public final class ImageThumbnailFragment extends ClickableItemHolder {

    public ImageThumbnailFragment(View view, SystemUiAwareFragment adapter, DecodeParams loader) {
        super(view, adapter, loader);
    }

    @Override
    public ComputableTask createLoadTask() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            final ClickableItemHolder currentHolder = adapter.currentPage;
            // The holder the adapter shows as its current page, or any holder when no page is
            // current, asks nextTaskId for 16; all others ask for 64.
            final boolean highPriority =
                    currentHolder == this || currentHolder == null;
            final Context context = bitmapView.getContext();
            final ContentResolver resolver = context.getContentResolver();
            final NexusUsbImporterApplication app =
                    (NexusUsbImporterApplication)
                            context.getApplicationContext();
            final Uri contentUri = app.getUriForNode(boundItem.file, true);
            // When the file has no URI, the base loader is used instead.
            if (contentUri != null) {
                final TaskExecutor executor = TaskExecutor.getInstance();
                final ImageDecoder.Source source =
                        ImageDecoder.createSource(resolver, contentUri);
                final ComputableTask loadTask =
                        TaskExecutor.createTask(executor.nextTaskId(highPriority ? (byte) 16 : (byte) 64),
                                new DrawableDecoder(source), this);
                executor.mainExecutor.execute(loadTask);
                return loadTask;
            }
        }
        return super.createLoadTask();
    }

    @Override
    public void onTaskDone(final ComputableTask loadTask) {
        final Callable loader = loadTask.callable;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                loader instanceof DrawableDecoder) {
            // A null drawable, or an older platform, falls through to the base handler.
            final Drawable drawable = ((DrawableDecoder) loader).drawable;
            if (drawable != null) {
                final Activity activity = (Activity)
                        bitmapView.getContext();
                // View changes are posted with runOnUiThread because onTaskDone may run on the
                // executor's thread; this relies on the view's context being an Activity.
                activity.runOnUiThread(() -> {
                    bitmapView.setImageDrawable(drawable);
                    if (drawable instanceof Animatable) {
                        ((Animatable) drawable).start();
                    }
                });
                // Returning here keeps the base class from handling the same task as well.
                return;
            }
        }
        super.onTaskDone(loadTask);
    }
}
