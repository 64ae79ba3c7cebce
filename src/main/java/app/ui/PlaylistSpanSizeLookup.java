package app.ui;

import androidx.recyclerview.widget.GridLayoutManager;

public final class PlaylistSpanSizeLookup extends u2.v_2 {
    public final GridLayoutManager layoutManager;
    public final androidx.recyclerview.widget.RecyclerView.Adapter adapter;

    public PlaylistSpanSizeLookup(final GridLayoutManager layoutManager, final SortedItemAdapter adapter) {
        this.layoutManager = layoutManager;
        this.adapter = adapter;
    }

    /**
     * Items of view type 0 take layoutManager.F spans. Every other item takes one span.
     */
    @Override
    public final int c(final int position) {
        return adapter.c(position) == 0 ? layoutManager.F : 1;
    }
}
