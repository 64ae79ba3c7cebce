package cache;

import java.util.Comparator;

import app.media.metadata.MediaEntry;

/**
 * The default order of a file list (DefaultComparators.DEFAULT): folders first, then names
 * without regard to case.
 */
public final class SizedCache implements Comparator {
    public final int kind;

    public SizedCache(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object o1, Object o2) {
        MediaEntry e1 = (MediaEntry) o1;
        MediaEntry e2 = (MediaEntry) o2;
        boolean dir1 = e1.getType() == 16;
        boolean dir2 = e2.getType() == 16;
        if (dir1 != dir2) {
            return dir1 ? -1 : 1;
        }
        return e1.getName().compareToIgnoreCase(e2.getName());
    }
}
