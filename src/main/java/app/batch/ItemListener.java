/*
 * Callback that receives file nodes one at a time through onItemFound.
 */
package app.batch;

import callback.BaseCallback;
import storage.file.FileNode;

public interface ItemListener extends BaseCallback {
    void onItemFound(FileNode fileNode);

}
