/*
 * Prepares file info for the selection captured by an action view model, but only when its pending
 * action is the ACTION_COUNT instance; otherwise it does nothing. It copies the selection, resets
 * the action view model, and starts a FileInfoLoader whose mode depends on the number of entries
 * and on the first one. Clearing cancels that loader.
 */
package app.batch;

import android.app.Application;
import android.content.res.Resources;

import com.lanmebex.nexususb.importer.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.media.metadata.BaseExtractor;
import app.media.metadata.MediaEntry;
import app.ui.TaskExecutor;
import util.tasks.ComputableTask;

public final class SelectionViewModel extends ObservableListViewModel {

    /**
     * String resources for the four media type labels, in this order.
     */
    public static final int TYPE_LABELS[] = {R.string.photos, R.string.videos, R.string.audio, R.string.doc};

    public ComputableTask loader;

    public SelectionViewModel(Application application, BaseActionViewModel actionVM, FileSystemViewModel fileSystemVM) {
        super(application);
        // This is a reference comparison, so only the exact ACTION_COUNT instance gets past it.
        if (actionVM.pendingAction == null || actionVM.pendingAction != BaseActionViewModel.ACTION_COUNT) {
            return;
        }
        // Copying before reset keeps the entries even if reset clears the selection.
        List<MediaEntry> items = new ArrayList<>(actionVM.selected);

        actionVM.reset();

        MediaEntry first = null;
        if (!items.isEmpty()) {
            final Iterator iterator = items.iterator();
            first = (MediaEntry) iterator.next();
        }
        loader = TaskExecutor.getInstance().submitRunnable(createTask(fileSystemVM, items, first), (byte) 16);
    }

    private FileInfoLoader createTask(FileSystemViewModel fileSystemVM, List<MediaEntry> titles, MediaEntry first) {
        // No entries gives mode 0 on the file system. One entry gives mode 3 for an extractor,
        // mode 2 for a folder and mode 1 otherwise. Two or more entries give mode 2 with the whole
        // list.
        switch (titles.size()) {
            case 0: //None
                return new FileInfoLoader(this, fileSystemVM.fileSystem, 0);
            case 1: //Single
                if (first instanceof BaseExtractor) {
                    return new FileInfoLoader(this, (BaseExtractor) first, 3);
                } else if (first.file.isDirectory()) {
                    return new FileInfoLoader(this, titles, 2);
                }
                return new FileInfoLoader(this, first, 1);
            default: //Multiple
                return new FileInfoLoader(this, titles, 2);
        }
    }

    @Override
    public final void onCleared() {
        super.onCleared();
        // loader stays null when the constructor returned early.
        if (loader != null) {
            TaskExecutor.getInstance().cancelTask(loader);
            loader = null;
        }
    }

    public final Resources getResources() {
        return getApplication().getResources();
    }

}
