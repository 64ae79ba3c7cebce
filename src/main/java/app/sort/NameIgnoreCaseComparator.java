/*
 * Orders media entries by name, ignoring case, with no further tie-break, so names that differ
 * only in case compare equal.
 */
package app.sort;

import java.util.Comparator;

import app.media.metadata.MediaEntry;

public final class NameIgnoreCaseComparator implements Comparator {
    public static final NameIgnoreCaseComparator INSTANCE = new NameIgnoreCaseComparator();

    @Override
    public final int compare(Object o1, Object o2) {
        MediaEntry e1 = (MediaEntry) o1;
        MediaEntry e2 = (MediaEntry) o2;
        return e1.getName().compareToIgnoreCase(e2.getName());
    }
}
