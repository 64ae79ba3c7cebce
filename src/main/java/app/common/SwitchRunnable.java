package app.common;

import app.batch.ItemListener;
import com.lorsalor.fs.IFileSystem;

/**
 * Background tasks of the view models; the constructor selects the task. (file system, listener)
 * hands the volume's root folder to the listener; (FileBrowserViewModel) reopens its last folder.
 */
public final class SwitchRunnable implements Runnable {
    public final Object target;
    public final Object listener;
    public final int kind;

    public SwitchRunnable(IFileSystem fileSystem, ItemListener listener) {
        this.target = fileSystem;
        this.listener = listener;
        this.kind = 0;
    }

    /** Reopens the folder last browsed on the browser's volume (FileBrowserViewModel.PATH_CACHE). */
    public SwitchRunnable(app.batch.FileBrowserViewModel browser) {
        this.target = browser.fileSystem;
        this.listener = browser;
        this.kind = 1;
    }

    @Override
    public void run() {
        if (kind == 1) {
            final app.batch.FileBrowserViewModel browser = (app.batch.FileBrowserViewModel) listener;
            final IFileSystem fileSystem = (IFileSystem) target;
            storage.file.FileNode node = fileSystem.getRoot();
            final java.util.List dirs = app.batch.FileBrowserViewModel.PATH_CACHE.get(fileSystem.getSize());
            // The names are stored leaf first; "*" marks a virtual folder, which reopens at the root.
            if (dirs != null && !dirs.contains("*")) {
                try {
                    for (int i = dirs.size() - 1; i >= 0; i--) {
                        final storage.file.FileNode child = node.getChild((String) dirs.get(i));
                        if (child == null || !child.exists()) {
                            break;
                        }
                        node = child;
                    }
                } catch (java.io.IOException | RuntimeException e) {
                    // An unreadable path reopens at the deepest folder found.
                }
            }
            // The volume's root stays the browser's top, so the picker can go up from the folder it lists.
            browser.onItemFound(fileSystem.getRoot());
            browser.setItem(node);
            return;
        }
        final ItemListener itemListener = (ItemListener) listener;
        try {
            itemListener.onItemFound(((IFileSystem) target).getRoot());
        } catch (RuntimeException e) {
            itemListener.logError("Open root failed.", e);
        }
    }
}
