/*
 * Presents another adapter's list through this one. Data calls go straight to source, while view
 * types and holders come from the fragment passed as view factory. An observer on source replays
 * each change notification here, so a RecyclerView attached to this adapter stays in step with the
 * source.
 */
package app.ui;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Comparator;

public final class DelegatingAdapter extends SortableListAdapter {
    public final SortableListAdapter source;

    public DelegatingAdapter(DetailPagerFragment detailPagerFragment, SortedItemAdapter source) {
        super(detailPagerFragment);
        this.source = source;
        // Moves are reported as a full data change rather than as a move.
        source.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyItemRangeChanged(positionStart, itemCount);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(positionStart, itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(positionStart, itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                notifyDataSetChanged();
            }
        });
        // Stable IDs are copied once, at construction, and a later change on source is not
        // mirrored. This call comes before any observer registers on this adapter, which
        // RecyclerView requires.
        setHasStableIds(source.hasStableIds());
    }

    @Override
    public final void sort(Comparator comparator) {
        source.sort(comparator);
    }

    @Override
    public final int indexOf(Object item) {
        return source.indexOf(item);
    }

    @Override
    public final void set(int position, Object item) {
        source.set(position, item);
    }

    @Override
    public final Object getItem(int position) {
        return source.getItem(position);
    }

    @Override
    public final int getItemCount() {
        return source.getItemCount();
    }

    @Override
    public final long getItemId(int position) {
        return source.getItemId(position);
    }
}
