/*
 * Orders folder nodes by the raw String order of their keys. Null keys, such as a NameGroup
 * header's, go after every non-null key.
 */
package app.batch;

import java.util.Comparator;

public final class GroupKeyComparator implements Comparator<FolderNode> {
    @Override
    public int compare(FolderNode g1, FolderNode g2) {
        String key1 = g1.getKey();
        String key2 = g2.getKey();
        return key1 == null ? (key2 == null ? 0 : 1) : key2 == null ? -1 : key1.compareTo(key2);
    }
}
