/*
 * Orders media entries by file extension, ignoring case, with no tie-break, so equal extensions
 * compare equal.
 */
package app.sort;

import java.util.Comparator;

import app.media.metadata.MediaEntry;

public final class ExtensionComparator implements Comparator {
    public static final ExtensionComparator INSTANCE = new ExtensionComparator();

    @Override
    public final int compare(Object o1, Object o2) {
        MediaEntry e1 = (MediaEntry) o1;
        MediaEntry e2 = (MediaEntry) o2;
        String name1 = e1.getName();
        int lastDot1 = name1.lastIndexOf('.');
        // The extension is the text after the last dot, so "a.tar.gz" gives "gz"; a name with no
        // dot, or ending in a dot, gives "", which sorts first.
        String ext1 = lastDot1 < 0 ? "" : name1.substring(lastDot1 + 1);
        String name2 = e2.getName();
        int lastDot2 = name2.lastIndexOf('.');
        String ext2 = lastDot2 < 0 ? "" : name2.substring(lastDot2 + 1);
        return ext1.compareToIgnoreCase(ext2);
    }
}
