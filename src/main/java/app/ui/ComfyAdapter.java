/*
 * Supplies grid-style rows for a browse fragment. The constructor asks the owner for a grid layout
 * manager, and each row is inflated from the comfy item layout around a square bitmap view.
 */
package app.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lorsalor.explorer.SquareBitmapView;
import com.lanmebex.nexususb.importer.R;

public final class ComfyAdapter extends TintedHolder {
    public ComfyAdapter(BaseBrowseFragment owner) {
        super(owner);
        owner.createGridLayoutManager(120, 3);
    }

    @Override
    public BaseClickableHolder createViewHolder(RecyclerView parent, int viewType) {
        View view = android.view.LayoutInflater.from(parent.getContext()).inflate(R.layout.item_view_comfy, parent, false);
        SquareBitmapView bitmapView = view.findViewById(R.id.bitmap_view);
        bitmapView.setScaleType((byte) 2);
        // The holder is also registered as the row's click listener, so taps go straight to it.
        BaseClickableHolder holder = new DateItemViewHolder(view, bitmapView, this);
        view.setOnClickListener(holder);
        return holder;
    }
}
