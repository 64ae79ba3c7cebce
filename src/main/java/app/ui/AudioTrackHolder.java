/*
 * Binds audio entries to a bitmap view on behalf of a host fragment. Errors are forwarded to the
 * host, and every item gets the same audio-track vector placeholder. Loading is submitted to the
 * shared TaskExecutor with the bound item and size spec.
 */
package app.ui;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.lorsalor.widget.BitmapView;
import com.lanmebex.nexususb.importer.R;

import app.media.metadata.MediaEntry;
import app.media.metadata.MediaFileEntry;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;
import util.tasks.ComputableTask;

public final class AudioTrackHolder extends AbstractBitmapViewHolder {

    public final AudioFragment host;
    public final VectorDrawableCompat placeholderIcon;

    public AudioTrackHolder(AudioFragment host, View view, BitmapView bitmapView) {
        super(view, bitmapView);
        this.host = host;
        this.bitmapView.setScaleType((byte) 2);
        // The placeholder is created once per holder and reused for every entry bound to it.
        placeholderIcon = VectorDrawableCompat.create(host.getResources(),
                R.drawable.ic_audiotrack_white_24dp, null);
    }

    @Override
    public final void logError(String message, Throwable throwable) {
        host.logError(message, throwable);
    }

    @Override
    public final Drawable placeholderFor(MediaEntry item) {
        MediaFileEntry track = (MediaFileEntry) item;
        return placeholderIcon;
    }

    @Override
    public final ComputableTask createLoadTask() {
        // Returns the task the executor hands back for this holder's bound item and size spec.
        return TaskExecutor.getInstance()
                .submitRequest(boundItem, sizeSpec, this);
    }
}
