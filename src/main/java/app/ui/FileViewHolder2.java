/*
 * Base row holder for media lists that connects each row to selection handling and to a pending
 * metadata scan. Binding a typed entry with bit 1, 2 or 4 puts it into the scan's
 * ConcurrentHashMap under this holder's id. Unbinding removes that key once super.unbind leaves no
 * item bound. Binding also sets the checkable and selected state from the host fragment's action
 * mode and the view model's selection.
 */
package app.ui;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.lorsalor.widget.BitmapView;
import com.lorsalor.widget.SelectableFrameLayout;

import app.batch.FileListTask;
import app.task2.TaskRunnable;
import app.batch.FileScanViewModel;
import app.batch.ObservableListViewModel;
import app.batch.ViewModelOwner;
import app.media.metadata.MediaEntry;
import app.media.metadata.TypedMediaEntry;
import util.tasks.ComputableTask;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class FileViewHolder2 extends AbstractBitmapViewHolder {

    /**
     * Shared counter that starts at -1, so the first holder gets id 0. Each holder gets a distinct
     * id, which is its key in the scan map.
     */
    public static final AtomicInteger nextId = new AtomicInteger(-1);
    public final int id;
    public final TintedHolder adapter;

    public FileViewHolder2(View viewItem, BitmapView imageView, TintedHolder adapter) {
        super(viewItem, imageView);
        this.id = nextId.incrementAndGet();
        this.adapter = adapter;
        // The host must be a BaseBrowseFragment, because it serves as both the long-click listener
        // and the item listener.
        BaseBrowseFragment selectionAdapter = getSelectionAdapter();
        viewItem.setOnLongClickListener(selectionAdapter);
        setItemListener(selectionAdapter);
    }

    @Override
    public final void logError(String msg, Throwable t) {
        adapter.host.logError(msg, t);
    }

    @Override
	public void bind(Object fileObject) {
        bind((MediaEntry) fileObject);
    }

	@Override
	public final void unbind() {
        super.unbind();
		// If super.unbind left an item bound, the holder's key stays in the scan map.
		if (boundItem != null) {
			return;
        }
        TintedHolder adapter = this.adapter;
        if (((ViewModelOwner) adapter.host).getViewModel() instanceof FileScanViewModel) {
            FileScanViewModel scanVm = (FileScanViewModel) ((ViewModelOwner) adapter.host).getViewModel();
            Integer key = id;
            FileListTask listTask = scanVm.fileTask;
            TaskRunnable pending = listTask != null ? listTask.pending : null;
            if (pending != null) {
                ((ConcurrentHashMap) pending.firstArg).remove(key);
            }
        }
	}

	@Override
    public void bind(MediaEntry file) {
        super.bind(file);
        ObservableListViewModel observable = ((ViewModelOwner) adapter.host).getViewModel();
        if (file instanceof TypedMediaEntry) {
            // Only types with bit 1, 2 or 4 are queued for scanning; a type of 8 alone is not.
            if ((file.getType() & 7) != 0 && observable instanceof FileScanViewModel) {
                // remember the item so its metadata can be scanned
                FileListTask listTask = ((FileScanViewModel) observable).fileTask;
                TaskRunnable pending = listTask != null ? listTask.pending : null;
                if (pending != null) {
                    ((ConcurrentHashMap) pending.firstArg).put(id, file);
                }
            }
        }
        // A row is checkable only during an action mode, and it is shown as selected only then and
        // only when the selection contains the entry.
        boolean selectionActive = getSelectionAdapter().actionMode != null;
        setSelectedState(selectionActive, selectionActive && observable.selected.contains(file));
    }

    @Override
    public Drawable placeholderFor(final MediaEntry metaFile) {
        // The placeholder is the shared tinted icon for the entry's type, so placeholders of the
        // same type share one drawable.
        return adapter.tintedView.getIcon(metaFile.getType());
    }

    @Override
    public ComputableTask createLoadTask() {
        return TaskExecutor.getInstance().submitRequest(boundItem, sizeSpec, this);
    }

    public final BaseBrowseFragment getSelectionAdapter() {
        return (BaseBrowseFragment) adapter.host;
    }

    public void setSelectedState(boolean active, boolean selected) {
        SelectableFrameLayout selectableView = (SelectableFrameLayout) itemView;
        selectableView.setCheckable(active);
        selectableView.setSelected(selected);
    }
}
