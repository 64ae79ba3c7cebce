/*
 * Shows an entry's icon through the base holder, plus one text line chosen by the entry's kind.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import com.lorsalor.explorer.SquareBitmapView;
import com.lanmebex.nexususb.importer.R;

import java.text.DateFormat;
import java.util.Date;

import app.media.metadata.MediaEntry;
import app.media.metadata.MetadataReader;
import app.media.metadata.MediaMetaFile;

/**
 * Simple item that displays an icon and one text line.
 */
public final class DateItemViewHolder extends FileViewHolder2 {
    public final DateFormat dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    public final TextView primaryText;

    public DateItemViewHolder(View view, SquareBitmapView bitmapView, TintedHolder tintModel) {
        super(view, bitmapView, tintModel);

        primaryText = view.findViewById(R.id.text_primary);
    }

    @Override
    public final void bind(MediaEntry mediaEntry) {
        super.bind(mediaEntry);

        // The MetadataReader check comes first, so an entry that is also a MediaMetaFile shows a
        // short date and time built from getTimestamp as epoch milliseconds.
        if (mediaEntry instanceof MetadataReader) {
            Date timestamp = new Date(mediaEntry.getTimestamp());
            primaryText.setText(dateTimeFormat.format(timestamp));
        } else if (mediaEntry instanceof MediaMetaFile) {
            final MediaMetaFile mediaMetaFile = (MediaMetaFile) mediaEntry;
            long duration = mediaMetaFile.duration;
            // A duration of 0 or less falls back to the name; a positive one shows the text
            // returned by o3_2.s.
            primaryText.setText(duration <= 0 ? mediaEntry.getName() : com.google.android.gms.internal.measurement.o3_2.s(duration));
        } else {
            primaryText.setText(mediaEntry.getName());
        }
    }
}
