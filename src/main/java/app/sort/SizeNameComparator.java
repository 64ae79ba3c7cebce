/*
 * Orders media entries by file length, smallest first, and orders equal lengths by case-sensitive
 * name.
 */
package app.sort;

import java.util.Comparator;

import app.media.metadata.MediaEntry;

public final class SizeNameComparator implements Comparator {
    public static final SizeNameComparator INSTANCE = new SizeNameComparator();

    @Override
    public final int compare(Object o1, Object o2) {
        MediaEntry e1 = (MediaEntry) o1;
        MediaEntry e2 = (MediaEntry) o2;
        long x = e1.file.getLength();
        long y = e2.file.getLength();
        return x < y ? -1 : x == y ? e1.getName().compareTo(e2.getName()) : 1;
    }
}
