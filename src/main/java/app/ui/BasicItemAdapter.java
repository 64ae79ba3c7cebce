/*
 * Builds the name-only list rows. Each row inflates item_basic, gets a fixed scale type and the
 * shared music placeholder, and reports item actions to the playlist fragment.
 */
package app.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lorsalor.widget.BitmapView;
import com.lanmebex.nexususb.importer.R;

import app.list.IndexEntryReader;

/**
 * Creates name only items with a shared music placeholder
 */
public final class BasicItemAdapter extends IndexEntryReader {
    public final PlaylistFragment libraryFragment;
    public final androidx.vectordrawable.graphics.drawable.VectorDrawableCompat placeholder;

    public BasicItemAdapter(PlaylistFragment libraryFragment) {
        super();
        this.libraryFragment = libraryFragment;
        // Created once in the constructor, so every row shows the same drawable instance.
        placeholder = androidx.vectordrawable.graphics.drawable.VectorDrawableCompat.create(libraryFragment.getResources(), R.drawable.ic_library_music_white_24dp, null);
    }

    @Override
    public final BaseClickableHolder createViewHolder(RecyclerView parent, int viewType) {
        View view = android.view.LayoutInflater.from(parent.getContext()).inflate(R.layout.item_basic, parent, false);
        BitmapView image = view.findViewById(R.id.image);
        image.setScaleType((byte) 1);
        image.setImageDrawable(placeholder);

        BaseClickableHolder holder = new BasicItemViewHolder(view);
        holder.setItemListener(libraryFragment);

        return holder;
    }

    @Override
    public final int getViewType(Object item) {
        // Every item uses view type 0, so all rows come from the one holder kind created above.
        return 0;
    }
}
