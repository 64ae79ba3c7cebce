/*
 * Supplies list-style rows for a browse fragment. The constructor sets up the owner's layout
 * manager and clears the tint color filter. Each row is a SelectableFrameLayout wrapped in a
 * FileItemHolder that also handles its clicks.
 */
package app.ui;

import android.view.Gravity;

import androidx.recyclerview.widget.RecyclerView;

import com.lorsalor.widget.SelectableFrameLayout;
import com.lanmebex.nexususb.importer.R;

public final class ListMenuAdapter extends TintedHolder {
    public ListMenuAdapter(BaseBrowseFragment owner) {
        super(owner);
        owner.initLayoutManager();
        tintedView.colorFilter = null;
    }

    @Override
    public BaseClickableHolder createViewHolder(RecyclerView parent,
                                                  int viewType) {
        SelectableFrameLayout view = (SelectableFrameLayout)
                android.view.LayoutInflater.from(parent.getContext()).inflate(R.layout.item_view_list_menu, parent, false);
        // Places the frame's foreground at the end edge, centred vertically.
        view.setForegroundGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        AbstractBitmapViewHolder holder = new FileItemHolder(view, this);
        view.setOnClickListener(holder);
        holder.bitmapView.setScaleType((byte) 2);

        return holder;
    }
}
