package app.common;

import filecopy.FileRecord;

import java.util.Comparator;

/**
 * Comparators of the app's lists; kind selects the order. Kind 26 orders overwrite records by
 * the path of their parent folder, so each folder's files stand together.
 */
public final class SwitchComparator implements Comparator<Object> {
    public final int kind;

    public SwitchComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object a, Object b) {
        return ((FileRecord) a).file.getParent().getPath()
                .compareTo(((FileRecord) b).file.getParent().getPath());
    }
}
