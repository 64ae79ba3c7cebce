package app.ui;

import androidx.recyclerview.widget.GridLayoutManager;

public final class PlaylistSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    public final GridLayoutManager layoutManager;
    public final androidx.recyclerview.widget.RecyclerView.Adapter adapter;

    public PlaylistSpanSizeLookup(final GridLayoutManager layoutManager, final SortedItemAdapter adapter) {
        this.layoutManager = layoutManager;
        this.adapter = adapter;
    }

    /**
     * Items of view type 0 take the whole row (all spans). Every other item takes one span.
     */
    @Override
    public final int getSpanSize(final int position) {
        return adapter.getItemViewType(position) == 0 ? layoutManager.getSpanCount() : 1;
    }
}
