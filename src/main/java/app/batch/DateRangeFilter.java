package app.batch;

import app.media.metadata.MediaEntry;

import java.text.DateFormat;

/**
 * DateRangeFilter is an implementation of the
 * {@link FilterBase} for filtering media entries by a date range.
 * It filters media entries based on the provided date range (from and to).
 *
 */
public final class DateRangeFilter extends FilterBase {

    public static final DateFormat DATE_FORMAT = DateFormat.getDateInstance(DateFormat.SHORT);
    public static final androidx.lifecycle.k0_2 NO_SORT = new androidx.lifecycle.k0_2(null);

    public final long from;
    public final long to;

    public DateRangeFilter(long from, long to, String name) {
        super(name);
        this.from = from;
        this.to = to;
    }

    /**
     * Both bounds are inclusive, so timestamps equal to from or to pass. from > to accepts
     * nothing. A non-MediaEntry argument throws ClassCastException.
     */
    @Override
    public final boolean accept(Object entry) {
        final MediaEntry mediaEntry = (MediaEntry) entry;
        return (mediaEntry.getTimestamp() >= from) &&
                (mediaEntry.getTimestamp() <= to);
    }

}
