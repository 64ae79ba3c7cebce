/*
 * Binds a media file entry into a list row. The base holder handles the bitmap, and this class
 * fills the title and major-type text views and supplies the placeholder. Error logging and the
 * placeholder icon come from the owning PlayListEditFragment. Image loading is handed to the
 * shared TaskExecutor together with the bound item, the size spec and this holder.
 */
package app.ui;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import app.media.metadata.MediaEntry;
import app.media.metadata.MediaFileEntry;
import com.lorsalor.widget.BitmapView;
import com.lanmebex.nexususb.importer.R;
import util.tasks.ComputableTask;

public final class BitmapViewHolder extends AbstractBitmapViewHolder {
    public final PlayListEditFragment adapter;
    public final TextView primaryText;
    public final TextView secondaryText;

    public BitmapViewHolder(PlayListEditFragment fragment,
                            View itemView, BitmapView bitmapView) {
        super(itemView, bitmapView);
        adapter = fragment;
        primaryText = itemView.findViewById(R.id.text_primary);
        secondaryText = itemView.findViewById(R.id.text_secondary);
    }

    @Override
    public void logError(String message, Throwable t) {
        adapter.logError(message, t);
    }

    /**
     * Both bind overloads cast the argument to MediaFileEntry, so any other type throws
     * ClassCastException. super.bind runs before the text views are filled.
     */
    @Override
    public void bind(Object mediaEntry) {
        MediaFileEntry mediaFileEntry = (MediaFileEntry) mediaEntry;
        super.bind(mediaFileEntry);
        String title = mediaFileEntry.getTitle();
        primaryText.setText(title);
        String childText = mediaFileEntry.getMajorType();
        secondaryText.setText(childText);
    }

    @Override
    public void bind(MediaEntry task) {
        MediaFileEntry mediaFileEntry = (MediaFileEntry) task;
        super.bind(mediaFileEntry);
        String title = mediaFileEntry.getTitle();
        primaryText.setText(title);
        String childText = mediaFileEntry.getMajorType();
        secondaryText.setText(childText);
    }

    @Override
    public Drawable placeholderFor(MediaEntry task) {
        MediaFileEntry mediaFileEntry = (MediaFileEntry) task;
        return adapter.audioIcon;
    }

    /**
     * The request carries the base holder's boundItem and sizeSpec fields and passes this holder
     * along with them.
     */
    @Override
    public ComputableTask createLoadTask() {
        return TaskExecutor.getInstance()
                .submitRequest(boundItem, sizeSpec, this);
    }
}
