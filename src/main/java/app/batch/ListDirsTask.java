/*
 * Lists one folder's children on a background thread and hands them to the browser view model.
 * Folders are tagged with type 16 and other files with their detected type. When writing is
 * enabled and the folder is the root, a virtual entry built on the browser's current directory is
 * placed in front. Results are posted only if the task was not cancelled, and any exception goes
 * to logError.
 */
package app.batch;

import com.lanmebex.nexususb.importer.R;

import app.media.metadata.MediaEntry;
import app.media.metadata.MetaFileTypes;
import app.media.metadata.TypedMediaEntry;
import storage.file.FileNode;
import storage.file.VirtualFileNode;
import util.tasks.AbstractCancelable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class ListDirsTask extends AbstractCancelable implements Runnable {

    public final FileBrowserViewModel parent;
    public final FileNode location;

    public ListDirsTask(FileBrowserViewModel parent, FileNode location) {
        this.parent = parent;
        this.location = location;
    }

    @Override
    public final void run() {
        if (cancelled) {
            return;
        }
        try {
            final List<MediaEntry> filtered = new ArrayList<>();
            final FileNode[] childDirs = location.getChildren();
            // A null child array yields an empty list rather than an error.
            if (childDirs != null) {
                for (final FileNode item : childDirs) {
                    final byte type = item.isDirectory() ?
                            (byte) 16 : MetaFileTypes.detectType(item);
                    filtered.add(new TypedMediaEntry(item, type));
                }
            }
            // The default destination is the first entry when listing the root
            if (parent.enableWrite) {
                if (location.equals(parent.fileSystem.getRoot())) {
                    final String label = parent.getApplication().getString(R.string.defaultDestination);
                    // The label is a string resource, and the virtual node wraps currentDir, which
                    // may still be null.
                    VirtualFileNode defaultDest = new VirtualFileNode(parent.currentDir, label);
                    filtered.add(0, new TypedMediaEntry(defaultDest, (byte) 16));
                }
            }
            if (!cancelled) {
                // The list is delivered first, then completion.
                parent.onPlaylistsReady(filtered);
                parent.onFinished();
            }
        } catch (final Exception e) {
            // Listings fail with an IOException that the file nodes do not declare.
            parent.logError("List Dirs Failed.", e);
        }
    }

}
