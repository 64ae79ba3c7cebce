/*
 * Shows one text line with the base name of a FileNode item, as returned by
 * FileTypeDetector.getBaseName.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import com.lanmebex.nexususb.importer.R;

import storage.file.FileNode;
import media.metadata.FileTypeDetector;

/**
 * Display a name only item
 */
public final class BasicItemViewHolder extends BaseClickableHolder {
    public final TextView nameText;

    public BasicItemViewHolder(View view) {
        super(view);
        nameText = view.findViewById(R.id.text_primary);
    }

    @Override
    public final void bind(Object item) {
        // Any item that is not a FileNode fails here with a ClassCastException.
        FileNode mediaFile = (FileNode) item;
        final String name = FileTypeDetector.getBaseName(mediaFile.getName());
        nameText.setText(name);
    }
}
