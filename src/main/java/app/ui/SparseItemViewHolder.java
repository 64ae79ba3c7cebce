/*
 * Grid cell showing an image through the base holder, plus a title, two detail lines and a small
 * label. bind picks each line's text and visibility from the entry's type and class, then changes
 * a visibility only where it differs. Entries of type 16 show the name alone, and media files show
 * the MIME type and duration. Other files show size and date, and a MetadataReader with a positive
 * rotation shows that rotation as the label.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import com.lorsalor.widget.BitmapView;
import com.lanmebex.nexususb.importer.R;

import java.text.DateFormat;
import java.util.Date;

import app.media.metadata.MediaEntry;
import app.media.metadata.MediaMetaFile;
import app.media.metadata.MetadataReader;
import app.util2.AppUtils;

/**
 * Grid item that displays an image, a title, two detail lines and a star label.
 */
public final class SparseItemViewHolder extends FileViewHolder2 {
    public final TextView primaryText;
    public final TextView secondaryText;
    public final TextView tertiaryText;
    public final TextView starText;

    /**
     * Short date style, created per holder and reused on every bind.
     */
    public final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);

    public SparseItemViewHolder(View view, TintedHolder tintModel) {
        super(view, (BitmapView) view.findViewById(R.id.image), tintModel);

        primaryText = view.findViewById(R.id.text_primary);
        secondaryText = view.findViewById(R.id.text_secondary);
        tertiaryText = view.findViewById(R.id.text_tertiary);
        starText = view.findViewById(R.id.text_star);
    }

    @Override
    public final void bind(MediaEntry fileNode) {
        super.bind(fileNode);

        final String primaryString;
        final int secondaryVisbility;
        final int tertiaryVisibility;
        final int starVisibility;

        final byte type = fileNode.getType();
        // For type 16 the secondary and tertiary texts are not reset; they keep the previous
        // item's text but are hidden.
        if (type == 16) {
            primaryString = fileNode.getName();
            secondaryVisbility = View.GONE;
            tertiaryVisibility = View.GONE;
            starVisibility = View.GONE;
        } else {
            final String secondaryString;
            final String tertiaryString;

            if (fileNode instanceof MediaMetaFile) {
                final MediaMetaFile mediaMetaFile = (MediaMetaFile) fileNode;
                primaryString = mediaMetaFile.getName();
                secondaryString = mediaMetaFile.mimeType;
                secondaryVisbility = View.VISIBLE;
                // The duration is shown. Zero or negative leaves the third line empty but still
                // visible.
                long duration = mediaMetaFile.duration;
                if (duration > 0L) {
                    tertiaryString = com.google.android.gms.internal.measurement.o3_2.s(duration);
                } else {
                    tertiaryString = null;
                }
                tertiaryVisibility = View.VISIBLE;
                starVisibility = View.GONE;
            } else {
                primaryString = fileNode.getName();
                // The size is the file's length as formatted by AppUtils.formatFileSize, and the
                // third line shows the date from getTimestamp.
                secondaryString = AppUtils.formatFileSize(fileNode.file.getLength());
                secondaryVisbility = View.VISIBLE;
                Date timestamp = new Date(fileNode.getTimestamp());
                tertiaryString = dateFormat.format(timestamp);
                tertiaryVisibility = View.VISIBLE;

                if (fileNode instanceof MetadataReader) {
                    final MetadataReader metadataReader = (MetadataReader) fileNode;
                    // Only a positive rotation shows the label; for example, rotation 3 shows "3".
                    // A rotation of 0 or less hides the label and leaves its old text.
                    if (metadataReader.getRotation() > 0) {
                        starText.setText(Byte.toString(metadataReader.getRotation()));
                        starVisibility = View.VISIBLE;
                    } else {
                        starVisibility = View.GONE;
                    }
                } else {
                    starVisibility = View.GONE;

                }
            }

            secondaryText.setText(secondaryString);
            tertiaryText.setText(tertiaryString);
        }
        // Each visibility is set only when it differs from the current one, so rebinding a cell
        // with the same layout makes no visibility calls.
        if (secondaryText.getVisibility() != secondaryVisbility) {
            secondaryText.setVisibility(secondaryVisbility);
        }
        if (tertiaryText.getVisibility() != tertiaryVisibility) {
            tertiaryText.setVisibility(tertiaryVisibility);
        }
        if (starText.getVisibility() != starVisibility) {
            starText.setVisibility(starVisibility);
        }
        primaryText.setText(primaryString);
    }
}
