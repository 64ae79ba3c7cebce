/*
 * Browses the folders of one file system and remembers, per file system size, the path last chosen
 * so that the destination picker can offer it again. Setting an item records its folder names in
 * the shared cache and lists it with a background task. That task sends its results back through
 * this view model's list callbacks. A found item becomes the current directory and starts the
 * event listener.
 */
package app.batch;

import android.app.Application;

import com.lorsalor.fs.IFileSystem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.ui.TaskExecutor;
import android.util.LongSparseArray;

import app.common.SwitchRunnable;
import events.EventBus;
import storage.file.FileNode;
import storage.file.VirtualFileNode;

/**
 * FileBrowserViewModel is responsible for managing the state of the file browser.
 * It interacts with a file system and lists directories for browsing.
 *
 */
public final class FileBrowserViewModel extends FileSystemViewModel implements ItemSlot {

    /**
     * Shared by all instances and keyed by file system size. It holds folder names from the chosen
     * item upward, or a single star for a virtual item.
     */
    public static final LongSparseArray<List> PATH_CACHE = new LongSparseArray<>();

    public final ParentFileFilter eventListener = new ParentFileFilter(this, this);
    public final boolean enableWrite;
    public ListDirsTask listTask;
    public FileNode currentDir;

    public FileBrowserViewModel(Application application, IFileSystem fileSystem, boolean enableWrite) {
        super(application, fileSystem);
        this.enableWrite = enableWrite;
        TaskExecutor.getInstance().submitRunnable(new SwitchRunnable(this), (byte) 32);
    }

    @Override
    public final void setItem(final FileNode root) {
        // A null root only clears the entry; nothing is listed.
        resetScan(root == null);
        final LongSparseArray<List> pathCache = PATH_CACHE;
        final long deviceSize = fileSystem.getSize();
        if (root == null) {
            pathCache.remove(deviceSize);
        } else {
            final List dirs;
            if (!(root instanceof VirtualFileNode)) {
                // Collect the directory names from the item up to the root
                final ArrayList<String> names = new ArrayList<>();
                // The walk stops at a null parent, an empty name or a name that is just the
                // separator, so names are collected leaf first. Camera under DCIM under a
                // separator-named root gives [Camera, DCIM].
                for (FileNode node = root; node != null && node.getName().length() > 0; node = node.getParent()) {
                    final String name = node.getName();
                    if (name.length() == 1 && name.charAt(0) == File.separatorChar) {
                        break;
                    }
                    names.add(name);
                }
                dirs = names;
            } else {
                // Virtual items, such as the default destination entry, store a star instead of a
                // path.
                dirs = Collections.singletonList("*");
            }
            pathCache.put(deviceSize, dirs);
            // listTask is kept so that cancel and getPending can reach the listing in progress.
            TaskExecutor.getInstance().submitRunnable(listTask = new ListDirsTask(this, root), (byte) 32);
        }
    }

    @Override
    public final byte resolveType(final byte type) {
        return 0;
    }

    @Override
    public final FileNode getPending() {
        return (listTask != null) ? listTask.location : null;
    }

    @Override
    public final boolean cancel(boolean force) {
        // Cancelling flags the task and forgets it. It returns true only if a listing was pending.
        if (listTask != null) {
            listTask.cancelled = true;
            listTask = null;
            return true;
        }
        return false;
    }

    @Override
    public final void onCleared() {
        super.onCleared();
        // Balances the register done in onItemFound.
        EventBus.getInstance().unregister(eventListener);
    }

    @Override
    public final void onItemFound(final FileNode item) {
        // takeItem later returns this node.
        currentDir = item;
        EventBus.getInstance().register(eventListener);
    }

    @Override
    public final FileNode takeItem() {
        return currentDir;
    }

}
