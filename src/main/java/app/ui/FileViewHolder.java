/*
 * Binds one MediaEntry row of the destination folder list. The row shows a type icon, the name,
 * the formatted size and the timestamp, all in gray text. The icon cache and the date format come
 * from the owning DestFolderFragment.
 */
package app.ui;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import app.media.metadata.MediaEntry;
import app.util2.AppUtils;
import com.lorsalor.widget.BitmapView;
import com.lanmebex.nexususb.importer.R;

import java.util.Date;

/**
 * Shows the icon, name, size and date of an entry in a {@link DestFolderFragment}
 */
public final class FileViewHolder extends BaseClickableHolder {
    public final BitmapView image;
    public final TextView primaryText;
    public final TextView secondaryText;
    public final TextView tertiaryText;
    /**
     * Source of the icon cache and date format shared by all rows.
     */
    public final DestFolderFragment fragment;

    public FileViewHolder(DestFolderFragment fragment, final View view) {
        super(view);
        this.fragment = fragment;
        view.setClickable(false);
        view.setFocusable(false);
        image = view.findViewById(R.id.image);
        image.setScaleType((byte) 1);
        primaryText = view.findViewById(R.id.text_primary);
        primaryText.setTextColor(Color.GRAY);
        secondaryText = view.findViewById(R.id.text_secondary);
        secondaryText.setTextColor(Color.GRAY);
        tertiaryText = view.findViewById(R.id.text_tertiary);
        tertiaryText.setTextColor(Color.GRAY);
    }

    @Override
    public final void bind(final Object item) {
        final MediaEntry file = (MediaEntry) item;
        final DestFolderFragment fragment = this.fragment;
        // The icon is picked by entry type from the fragment's gray-tinted cache, so
        // placeholderDrawable must be set before the first bind.
        final Drawable placeholder = fragment.placeholderDrawable.getIcon(file.getType());
        image.setImageDrawable(placeholder);
        primaryText.setText(file.getName());
        // The size comes from the underlying file node and is formatted by AppUtils.
        final long size = file.file.getLength();
        final String sizeStr = AppUtils.formatFileSize(size);
        secondaryText.setText(sizeStr);
        // Date takes milliseconds since the epoch; the fragment's MEDIUM or SHORT style decides
        // how much is shown.
        final String timeStr = fragment.dateFormat.format(new Date(file.getTimestamp()));
        tertiaryText.setText(timeStr);
    }
}
