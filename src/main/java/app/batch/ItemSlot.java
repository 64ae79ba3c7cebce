/*
 * Item listener that also exposes a stored file node through set, take and pending accessors.
 */
package app.batch;

import storage.file.FileNode;

public interface ItemSlot extends ItemListener {
    FileNode takeItem();

    void setItem(FileNode fileNode);

    FileNode getPending();
}
