/*
 * Key naming a file by its parent's key and its own name, used for files that do not exist yet.
 * Equality needs both parts equal, and the hash XORs their hashes, so neither part may be null.
 */
package fat;

public final class PathKey {
    public final Object parentKey;
    public final String name;

    public PathKey(Object parentKey, String name) {
        this.parentKey = parentKey;
        this.name = name;
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof PathKey) {
            PathKey pk = (PathKey) o;
            return parentKey.equals(pk.parentKey) && name.equals(pk.name);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return parentKey.hashCode() ^ name.hashCode();
    }


}
