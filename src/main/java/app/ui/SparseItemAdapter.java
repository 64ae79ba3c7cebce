/*
 * Grid adapter for the sparse layout. The constructor asks the fragment for a grid layout manager,
 * and each holder inflates item_view_sparse, listens for clicks on its whole row and uses scale
 * type 3.
 */
package app.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lanmebex.nexususb.importer.R;

/**
 * Show items in a sparse grid view
 */
public final class SparseItemAdapter extends TintedHolder {
    public SparseItemAdapter(BaseBrowseFragment libraryFragment) {
        super(libraryFragment);
        libraryFragment.createGridLayoutManager(160, 2);
    }

    @Override
    public final BaseClickableHolder createViewHolder(RecyclerView parent, int viewType) {
        View view = android.view.LayoutInflater.from(parent.getContext()).inflate(R.layout.item_view_sparse, parent, false);
        SparseItemViewHolder holder = new SparseItemViewHolder(view, this);
        view.setOnClickListener(holder);

        holder.bitmapView.setScaleType((byte) 3);

        return holder;
    }
}
