/*
 * Base for nodes whose equality and hash depend on the key string alone. Two nodes with equal keys
 * are equal whatever their file, which lets a SortKey probe find a real node through indexOf.
 */
package app.batch;

import app.media.metadata.MediaFileEntry;

public abstract class NamedNode {
    public MediaFileEntry file;
    public String key;

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof NamedNode) {
            // This needs a non-null key on this node; FolderNode's constructor stores "" in place
            // of null.
            return key.equals(((NamedNode) obj).key);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return key == null ? 0 : key.hashCode();
    }
}
