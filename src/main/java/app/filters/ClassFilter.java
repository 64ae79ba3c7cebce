package app.filters;

import app.log.Filter;

/**
 * Accepts the items that are instances of one class.
 */
public final class ClassFilter implements Filter {
    public final Class<?> type;

    public ClassFilter(Class<?> type) {
        this.type = type;
    }

    @Override
    public boolean accept(Object item) {
        return type.isInstance(item);
    }
}
