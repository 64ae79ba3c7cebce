/*
 * Base RecyclerView adapter that leaves data access to subclasses through getItem, indexOf, set
 * and sort, and delegates view types and holders to viewFactory. Binding and recycling go through
 * BaseClickableHolder.bind and unbind, so a recycled row releases its content before it is reused.
 */
package app.ui;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Comparator;

import app.list.IndexEntryReader;

public abstract class SortableListAdapter extends androidx.recyclerview.widget.RecyclerView.Adapter {
    public IndexEntryReader viewFactory;

    public SortableListAdapter(IndexEntryReader viewFactory) {
        this.viewFactory = viewFactory;
    }

    public abstract void sort(Comparator comparator);
    public abstract int indexOf(Object item);
    public abstract void set(int position, Object item);
    public abstract Object getItem(int position);

    @Override
    public final int getItemViewType(int position) {
        final Object item = getItem(position);
        // The view type is whatever viewFactory assigns to the item at this position.
        return viewFactory.getViewType(item);
    }

    /**
     * viewFactory must create BaseClickableHolder instances, or the casts in onBindViewHolder and onViewRecycled fail.
     */
    @Override
    public final void onBindViewHolder(androidx.recyclerview.widget.RecyclerView.ViewHolder holder, int position) {
        BaseClickableHolder fileHolder = (BaseClickableHolder) holder;
        fileHolder.bind(getItem(position));
    }

    @Override
    public final androidx.recyclerview.widget.RecyclerView.ViewHolder onCreateViewHolder(android.view.ViewGroup parent, int type) {
        // The type passed in is the value that getItemViewType returned.
        return viewFactory.createViewHolder((RecyclerView) parent, type);
    }

    @Override
    public final void onViewRecycled(androidx.recyclerview.widget.RecyclerView.ViewHolder holder) {
        BaseClickableHolder fileHolder = (BaseClickableHolder) holder;
        fileHolder.unbind();
    }
}
