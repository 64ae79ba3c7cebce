/*
 * Receives the results of a directory listing as arrays of nodes, then completion or an
 * IOException.
 */
package app.ui;

import storage.file.FileNode;

import java.io.IOException;

public interface ListingCallback {
    void onListed(FileNode[] files);
    void onComplete();
    void onError(IOException exception);
}
