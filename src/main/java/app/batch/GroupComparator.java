package app.batch;

import java.util.Comparator;

import static app.log.BoxUtils.collator;

public final class GroupComparator implements Comparator<FolderNode> {
    @Override
    public int compare(FolderNode lhs, FolderNode rhs) {
        String lKey = lhs.getGroupName();
        String rKey = rhs.getGroupName();
        // Group names compare in raw String order with nulls last; only ties use the collator on
        // keys.
        int keyCompare = lKey == null ? (rKey == null ? 0 : 1) : rKey == null ? -1 : lKey.compareTo(rKey);
        if (keyCompare == 0) {
            return collator.compare(lhs.getKey(), rhs.getKey());
        }
        return keyCompare;
    }
}
