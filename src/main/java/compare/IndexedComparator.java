package compare;

import java.util.Comparator;

import app.media.metadata.MediaEntry;

/**
 * Orders the entries of a file list: folders first, then by the comparator handed in.
 */
public final class IndexedComparator implements Comparator {
    public final int kind;
    public final Comparator next;

    public IndexedComparator(int kind, Comparator next) {
        this.kind = kind;
        this.next = next;
    }

    @Override
    public int compare(Object o1, Object o2) {
        boolean first1 = ((MediaEntry) o1).getType() == 16;
        boolean first2 = ((MediaEntry) o2).getType() == 16;
        if (first1 != first2) {
            return first1 ? -1 : 1;
        }
        return next.compare(o1, o2);
    }
}
