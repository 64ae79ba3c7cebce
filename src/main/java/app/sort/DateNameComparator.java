/*
 * Orders media entries by ascending timestamp and breaks ties with a case-sensitive name
 * comparison.
 */
package app.sort;

import java.util.Comparator;

import app.media.metadata.MediaEntry;

public final class DateNameComparator implements Comparator {
    public static final DateNameComparator INSTANCE = new DateNameComparator();

    @Override
    public final int compare(Object o1, Object o2) {
        MediaEntry e1 = (MediaEntry) o1;
        MediaEntry e2 = (MediaEntry) o2;
        long x = e1.getTimestamp();
        long y = e2.getTimestamp();
        // Explicit comparisons are used because subtracting two longs could overflow an int
        // result.
        return x < y ? -1 : x == y ? e1.getName().compareTo(e2.getName()) : 1;
    }
}
