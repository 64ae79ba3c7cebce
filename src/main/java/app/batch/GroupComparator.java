package app.batch;

import java.util.Comparator;

import static app.log.BoxUtils.collator;

public final class GroupComparator implements Comparator<FolderNode> {
    @Override
    public int compare(FolderNode lhs, FolderNode rhs) {
        String lKey = lhs.getGroupName();
        String rKey = rhs.getGroupName();
        // Group names compare in raw String order with nulls last; only ties use the collator on
        // keys, where the group's header (a NameGroup, key null) comes before its items.
        int keyCompare = lKey == null ? (rKey == null ? 0 : 1) : rKey == null ? -1 : lKey.compareTo(rKey);
        if (keyCompare == 0) {
            String l = lhs.getKey(), r = rhs.getKey();
            return l == null ? (r == null ? 0 : -1) : r == null ? 1 : collator.compare(l, r);
        }
        return keyCompare;
    }
}
