package app.list;

import app.log.Filter;
import app.media.metadata.MediaEntry;
import storage.file.FileNode;

/**
 * Matches the list item (an entry or a file node) with the given file id.
 */
public final class ItemRemoval implements Filter {
    public final long id;

    public ItemRemoval(long id) {
        this.id = id;
    }

    @Override
    public boolean accept(Object item) {
        if (item instanceof MediaEntry) {
            return ((MediaEntry) item).file.getId() == id;
        }
        return item instanceof FileNode && ((FileNode) item).getId() == id;
    }
}
