/*
 * Adapter for the overwrite list: name groups appear as header rows and all other items as list
 * rows. Both kinds are shown by a track holder whose item events go to the track list fragment.
 */
package app.ui;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.batch.NameGroup;
import com.lorsalor.widget.BitmapView;
import com.lanmebex.nexususb.importer.R;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;
import app.list.IndexEntryReader;

public final class OverwriteAdapter extends IndexEntryReader {
    public final TrackListFragment callback;
    public VectorDrawableCompat skipState, overwriteState;

    public OverwriteAdapter(final TrackListFragment callback) {
        this.callback = callback;
    }

    @Override
    public final BaseClickableHolder createViewHolder(@NonNull final RecyclerView parent, int viewType) {
        // Type 0, which getViewType returns for name groups, uses the header layout; any other
        // type uses the plain list row layout.
        final View rootView = viewType == 0 ?
                android.view.LayoutInflater.from(parent.getContext()).inflate(R.layout.item_overwrite_header, parent, false) :
                android.view.LayoutInflater.from(parent.getContext()).inflate(R.layout.item_view_list, parent, false);
        final BitmapView bitmapView = rootView.findViewById(R.id.image);
        bitmapView.setScaleType((byte) 1);
        final TrackViewHolder trackViewHolder = new TrackViewHolder(rootView, bitmapView, this);
        // Every holder reports its item events to the callback fragment given at construction.
        trackViewHolder.setItemListener(callback);
        return trackViewHolder;
    }

    @Override
    public final int getViewType(final Object object) {
        return object instanceof NameGroup ? 0 : 1;
    }
}
