/*
 * Lists sort keys as rows with up and down buttons and highlights the button matching the current
 * sort. The signed sort value packs key and direction: -3 means key 3 (type) descending, and 3
 * means ascending. Row labels come from a static table that maps each code to a string resource.
 */
package app.ui;

import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lanmebex.nexususb.importer.R;


public final class SortAdapter extends RecyclerView.Adapter<OrderViewHolder> {
    /**
     * Every code passed in as a type needs an entry here, because binding unboxes the lookup
     * result to int and a missing entry fails.
     */
    public static final SparseArray sortLabels = new SparseArray<>();

    static {
        sortLabels.put(1, R.string.name);
        sortLabels.put(2, R.string.date);
        sortLabels.put(3, R.string.type);
        sortLabels.put(4, R.string.size);
        sortLabels.put(100, R.string.stars);
        sortLabels.put(200, R.string.track);
    }

    public final int sortKey, sortDir;
    public final int[] sortTypes;
    public final MoveListener listener;
    public Drawable defaultBackground;

    public SortAdapter(int sort, MoveListener listener, int... types) {
        super();
        sortKey = Math.abs(sort);
        sortDir = sort < 0 ? -1 : 1;
        sortTypes = types;
        this.listener = listener;
    }

    @Override
    public final int getItemCount() {
        return sortTypes.length;
    }

    @Override
    public final void onBindViewHolder(OrderViewHolder holder, int position) {
        // The holder's position field receives the sort code, not the adapter position.
        final int sortOrder = sortTypes[position];
        final SortAdapter adapter = holder.owner;
        // Both buttons are reset first, because a recycled holder may still carry the selected
        // background.
        holder.downButton.setBackground(adapter.defaultBackground);
        holder.upButton.setBackground(adapter.defaultBackground);
        holder.position = sortOrder;
        if (adapter.sortKey == sortOrder) {
            Drawable selBackground = holder.upButton.getResources()
                    .getDrawable(R.drawable.button_selected);
            if (adapter.sortDir == 1) {
                holder.upButton.setBackground(selBackground);
            } else {
                holder.downButton.setBackground(selBackground);
            }
        }
        holder.nameText.setText((int) sortLabels.get(sortOrder));
    }

    @Override
    public final OrderViewHolder onCreateViewHolder(android.view.ViewGroup parent, int viewType) {
        final View row = androidx.activity.h_2.k(parent, R.layout.item_sort, parent, false);
        final OrderViewHolder vh = new OrderViewHolder(this, row);
        // The first holder's unselected background is kept so later bindings can restore it.
        if (defaultBackground == null) {
            defaultBackground = vh.downButton.getBackground();
        }
        return vh;
    }
}
