package app.common;

import app.batch.ItemListener;
import app.batch.ScanControl;
import com.lorsalor.fs.IFileSystem;

/**
 * Background tasks of the view models; the constructor selects the task. (file system, listener)
 * hands the volume's root folder to the listener. (task, control, unused, kind) runs the task
 * between the control's pause and resume and reports its failure to the control.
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

    public SwitchRunnable(Runnable task, ScanControl control, Object unused, int kind) {
        this.target = task;
        this.listener = control;
        this.kind = kind;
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
            browser.onItemFound(node);
            return;
        }
        if (kind == 0) {
            final ItemListener itemListener = (ItemListener) listener;
            try {
                itemListener.onItemFound(((IFileSystem) target).getRoot());
            } catch (RuntimeException e) {
                itemListener.logError("Open root failed.", e);
            }
            return;
        }
        final ScanControl control = (ScanControl) listener;
        control.pause();
        try {
            ((Runnable) target).run();
        } catch (RuntimeException e) {
            control.logError("Task failed.", e);
        }
        control.resume();
    }
}
