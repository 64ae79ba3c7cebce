/*
 * Filter that accepts an object only when the given set contains it.
 */
package app.batch;

import java.util.Set;

import app.media.metadata.MediaEntry;

public final class ItemSetFilter extends FilterBase {
    public final Set<?> items;

    public ItemSetFilter(String name, Set<?> items) {
        super(name);
        this.items = items;
    }

    @Override
    public final boolean accept(Object obj) {
        // An object that is not a MediaEntry throws ClassCastException here instead of being
        // rejected.
        MediaEntry other = (MediaEntry) obj;
        boolean result = items.contains(other);
        return result;
    }
}
