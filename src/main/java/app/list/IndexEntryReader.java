package app.list;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The view-holder factory of a list adapter: the view type of an item and the holder for a type.
 */
public abstract class IndexEntryReader {
    public abstract RecyclerView.ViewHolder createViewHolder(RecyclerView parent, int viewType);

    public abstract int getViewType(Object item);
}
