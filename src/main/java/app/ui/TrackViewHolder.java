/*
 * Binds one library row, either an artist group or a merged track, and loads the track's cover
 * image in the background. bind sets the text and a placeholder icon, and it submits a decode task
 * only when the row's file changes. onTaskDone posts this holder to the UI thread, where run shows
 * the bitmap or logs the failure. unbind cancels any running task and clears the image so a
 * recycled row does not show a stale picture.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.lorsalor.widget.BitmapView;
import com.lanmebex.nexususb.importer.R;

import java.util.Formatter;

import app.batch.FolderNode;
import app.batch.MergedTag;
import app.batch.NameGroup;
import app.media.image.ParamsUnion;
import app.media.metadata.MediaFileEntry;
import callback.BaseCallback;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;
import util.tasks.ComputableTask;
import util.tasks.TaskCallback;

public final class TrackViewHolder extends BaseClickableHolder
        implements TaskCallback, BaseCallback, Runnable {

    public final ParamsUnion imageLoader;
    public final BitmapView imageView;
    public final OverwriteAdapter adapter;
    public final TextView primaryText, secondaryText;
    /**
     * The file last submitted for decoding; comparing against it avoids restarting the decode when
     * the same track is bound again.
     */
    public MediaFileEntry currentSource;
    public ComputableTask decodeTask;

    public TrackViewHolder(View itemView, BitmapView imageView, OverwriteAdapter adapter) {
        super(itemView);
        this.imageView = imageView;
        imageLoader = new ParamsUnion(imageView, imageView.getScaleType());
        this.adapter = adapter;
        primaryText = itemView.findViewById(R.id.text_primary);
        secondaryText = itemView.findViewById(R.id.text_secondary);
    }

    @Override
    public final void logError(String message, Throwable e) {
        adapter.callback.logError(message, e);
    }

    @Override
    public final void bind(Object item) {
        String group;
        FolderNode folder = (FolderNode) item;
        if (folder instanceof NameGroup) {
            final OverwriteAdapter adapter = this.adapter;
            // Placeholder icons are created once and cached on the shared adapter, so every row
            // reuses the same drawable.
            if (adapter.overwriteState == null) {
                adapter.overwriteState = VectorDrawableCompat.create(adapter.callback.getResources(),
                        R.drawable.ic_person_white_24dp, null);
            }
            imageView.setImageDrawable(adapter.overwriteState);
            group = folder.getGroupName();
        } else if (folder instanceof MergedTag) {
            final MergedTag track = (MergedTag) folder;
            MediaFileEntry tagged = folder.file;
            if (tagged != currentSource) {
                currentSource = tagged;
                final OverwriteAdapter adapter = this.adapter;
                if (adapter.skipState == null) {
                    adapter.skipState = VectorDrawableCompat.create(adapter.callback.getResources(),
                            R.drawable.ic_audiotrack_white_24dp, null);
                }
                imageView.setImageDrawable(adapter.skipState);
                decodeTask = TaskExecutor.getInstance().submitRequest(currentSource, imageLoader, this);
            }
            group = track.getKey();
            StringBuilder label = new StringBuilder();
            // Outside track mode the count gets an artist prefix, e.g. artist "Band" with count 12
            // gives "Band - 12"; "*" shows the multiple label, and an unknown artist gets no
            // prefix.
            if (!adapter.callback.showsTracks) {
                String artistGroup = track.getGroupName();
                if (!"!UNKNOWN!".equals(artistGroup)) {
                    final Context context = imageView.getContext();
                    final String multiple = context.getString(R.string.multiple);
                    label.append("*".equals(artistGroup) ? multiple : artistGroup);
                    label.append(" - ");
                }
            }
            // The count is formatted with the resources' locale so the digits follow the device
            // language.
            secondaryText.setText(label.append(new Formatter(secondaryText.getResources()
                    .getConfiguration().locale).format("%1$d", track.count)).toString());
        } else {
            // Other node types leave the row unchanged.
            return;
        }

        imageView.setContentDescription(group);
        // The "!UNKNOWN!" marker is shown as the localized unknown label, while the raw marker
        // stays as the content description.
        if ("!UNKNOWN!".equals(group)) {
            primaryText.setText(R.string.unknown);
        } else {
            primaryText.setText(group);
        }
    }

    @Override
    public final void unbind() {
        if (currentSource != null) {
            currentSource = null;
            if (decodeTask != null) {
                final TaskExecutor executor = TaskExecutor.getInstance();
                // The task is flagged as cancelled and removed from the executor before its
                // reference is dropped, so a late run finds no task and does nothing.
                decodeTask.cancelInternal(false);
                executor.cancelTask(decodeTask);
                decodeTask = null;
                imageView.clearContent();
            }
        }
    }

    @Override
    public final void onTaskDone(ComputableTask task) {
        // Posted to the UI thread because run updates views.
        adapter.callback.getActivity().runOnUiThread(this);
    }

    @Override
    public final void run() {
        if (decodeTask != null) {
            try {
                try {
                    if (decodeTask.exception != null) {
                        // Rethrowing the stored exception lets one catch handle decode failures
                        // and another handle interrupts.
                        throw decodeTask.exception;
                    }
                    final Bitmap result = (Bitmap) decodeTask.result;
                    if (result != null && !result.isRecycled()) {
                        imageView.setBitmap(result, 0);
                    }
                } catch (InterruptedException interrupted) {
                    // ignore
                }
            } catch (Exception e) {
                // The wrapped cause is logged, not the exception itself.
                logError("Decode Failed: " + currentSource.getName(), e.getCause());
            }
        }
    }
}
