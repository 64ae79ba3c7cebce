package app.ui;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Comparator;

import app.list.IndexEntryReader;

/**
 * View types, holders and binding all come from viewFactory. Subclasses supply item storage and
 * order.
 */
public abstract class SortableListAdapter extends u2.l0_2 {
    public IndexEntryReader viewFactory;

    public SortableListAdapter(IndexEntryReader viewFactory) {
        this.viewFactory = viewFactory;
    }

    public abstract void sort(Comparator comparator);
    public abstract int indexOf(Object item);
    public abstract void set(int position, Object item);
    public abstract Object getItem(int position);

    @Override
    public final int c(int position) {
        final Object item = getItem(position);
        return viewFactory.getViewType(item);
    }

    /**
     * viewFactory must create BaseClickableHolder instances, or the casts in h and j fail.
     */
    @Override
    public final void h(u2.l1_2 holder, int position) {
        BaseClickableHolder fileHolder = (BaseClickableHolder) holder;
        fileHolder.bind(getItem(position));
    }

    @Override
    public final u2.l1_2 i(RecyclerView parent, int type) {
        return viewFactory.createViewHolder(parent, type);
    }

    @Override
    public final void j(u2.l1_2 holder) {
        BaseClickableHolder fileHolder = (BaseClickableHolder) holder;
        fileHolder.unbind();
    }
}
