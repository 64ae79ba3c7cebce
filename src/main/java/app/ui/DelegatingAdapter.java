package app.ui;

import java.util.Comparator;

/**
 * All data calls read from source. An observer on source's change events keeps this adapter in
 * step, so both show the same items and ids.
 */
public final class DelegatingAdapter extends SortableListAdapter {
    public final SortableListAdapter source;

    public DelegatingAdapter(DetailPagerFragment detailPagerFragment, SortedItemAdapter source) {
        super(detailPagerFragment);
        u2.e1_2 observer = new u2.e1_2(2, this);
        this.source = source;
        source.a.registerObserver(observer);
        k(source.b);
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
    public final int a() {
        return source.a();
    }

    @Override
    public final long b(int position) {
        return source.b(position);
    }
}
