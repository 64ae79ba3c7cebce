/*
 * Creates rows for info items and picks the layout from each item's own view type.
 */
package app.ui;

import androidx.recyclerview.widget.RecyclerView;

import com.lanmebex.nexususb.importer.R;

import app.list.IndexEntryReader;

/**
 * Creates header, histogram and plain info items
 */
public final class InfoItemAdapter extends IndexEntryReader {

    @Override
    public final BaseClickableHolder createViewHolder(RecyclerView parent, int viewType) {
        // View type 0 gives the header layout, 2 the histogram layout, and any other value the
        // plain info layout.
        return new FileItemHolder2(
                androidx.activity.h_2.k(parent,
                        (viewType == 0) ? R.layout.item_info_header :
                                (viewType == 2) ? R.layout.item_info_histogram :
                                R.layout.item_info,
                        parent, false), 1);
    }

    @Override
    public final int getViewType(Object object) {
        // Every item must be an InfoItem, or this cast fails.
        return ((InfoItem) object).viewType;
    }
}
