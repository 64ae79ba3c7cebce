package app.ui;

import android.graphics.drawable.Drawable;
import android.widget.TextView;

import app.media.metadata.MediaEntry;
import app.media.metadata.MediaFileEntry;
import util.tasks.ComputableTask;

import com.google.android.gms.internal.measurement.o3_2;

public final class CountViewHolder extends FileItemViewHolder {

    public CountViewHolder(com.lorsalor.widget.SelectableFrameLayout container,
            com.lorsalor.widget.BitmapView bitmapView, TintedHolder iconHolder) {
        super(container, bitmapView, iconHolder);
    }

    @Override
    public final ComputableTask createLoadTask() {
        return null;
    }

    @Override
    public final Drawable placeholderFor(MediaEntry item) {
        MediaFileEntry mediaEntry = (MediaFileEntry) item;
        androidx.appcompat.widget.b_2 textDrawable =
                new androidx.appcompat.widget.b_2(bitmapView.getContext());
        // The placeholder is a new text drawable on each call, showing the entry's flags value.
        String text = Integer.toString(mediaEntry.getFlags());
        ((TextView) textDrawable.b).setText(text);
        return textDrawable;
    }

    @Override
    public final void bind(Object arg1) {
        this.bind(((MediaFileEntry)arg1));
    }

    @Override
    public final void bind(MediaFileEntry item) {
        super.bind(item);
        long entryCount = item.getCount();
        TextView secondaryText = this.secondaryText;
        // A count of zero or less clears the secondary text instead of showing a stale value.
        if(entryCount > 0L) {
            secondaryText.setText(o3_2.s(entryCount));
        }
        else {
            secondaryText.setText(null);
        }
    }

    @Override
    public final void bind(MediaEntry arg1) {
        this.bind(((MediaFileEntry)arg1));
    }
}
