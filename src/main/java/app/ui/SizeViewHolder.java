/*
 * Binds a media file row whose secondary line shows either the major type or the subtype,
 * depending on the adapter's mode, and whose tertiary line shows a count. The Object and
 * MediaEntry overloads cast into the MediaFileEntry overload.
 */
package app.ui;

import android.widget.TextView;

import app.media.metadata.MediaEntry;
import app.media.metadata.MediaFileEntry;

import com.google.android.gms.internal.measurement.o3_2;
import com.lorsalor.widget.BitmapView;
import com.lorsalor.widget.SelectableFrameLayout;
import com.lanmebex.nexususb.importer.R;

public final class SizeViewHolder extends FileItemViewHolder {

    public SizeViewHolder(SelectableFrameLayout islandView, BitmapView bitmapView, TintedHolder presenter) {
        super(islandView, bitmapView, presenter);
        // The count goes in the tertiary text view, which is looked up once per holder.
        sizeText = (TextView) islandView.findViewById(R.id.text_tertiary);
    }

    public final TextView sizeText;

    @Override
    public final void bind(Object arg1) {
        this.bind((MediaFileEntry)arg1);
    }

    @Override
    public final void bind(MediaFileEntry item) {
        super.bind(item);
        // The adapter is cast to FileListAdapter2. Mode 2 shows the major type, and any other mode
        // shows the subtype.
        String subtype = ((FileListAdapter2)this.adapter).mode == 2 ? item.getMajorType() : item.getSubtype();
        this.secondaryText.setText(subtype);
        long itemCount = item.getCount();
        TextView sizeText = this.sizeText;
        // A zero or negative count clears the field, so a recycled row does not keep a stale
        // count.
        if(itemCount > 0L) {
            sizeText.setText(o3_2.s(itemCount));
        }
        else {
            sizeText.setText(null);
        }
    }

    @Override
    public final void bind(MediaEntry arg1) {
        this.bind(((MediaFileEntry)arg1));
    }
}
