/*
 * Browses one folder of a file system at a time, optionally restricted to one entry class. The
 * constructor submits a SwitchRunnable. onItemFound records the folder, registers the
 * ParentFileFilter on the event bus and starts a FileListTask through setItem. getPending exposes
 * the running task's folder, which the ParentFileFilter uses to pick out bus events for that
 * folder's children.
 */
package app.batch;

import android.app.Application;

import app.common.SwitchRunnable;
import events.EventBus;
import app.filters.ClassFilter;
import app.log.Filter;
import app.log.HandlerNotifier;
import app.media.metadata.MediaFileEntry;
import app.media.metadata.MediaMetaFile;
import app.media.metadata.MetadataReader;
import app.ui.TaskExecutor;
import com.lorsalor.fs.IFileSystem;
import storage.file.FileNode;

public final class FileScanViewModel extends FileSystemViewModel implements ItemSlot {
  public Class filterClass;
  public final boolean legacyMode;
  public FileListTask fileTask;
  public final ParentFileFilter listener3 = new ParentFileFilter(this, this);
  public FileNode rootFile;

  public FileScanViewModel(Application app, IFileSystem fileSystem, boolean legacyMode) {
    super(app, fileSystem);
    this.legacyMode = legacyMode;
    TaskExecutor.getInstance().submitRunnable(new SwitchRunnable(fileSystem, this), (byte) 32);
  }

  @Override
  public final void setItem(FileNode file) {
    // A null folder publishes an empty, finished list; otherwise the old scan's items are cleared
    // before the new task starts.
    resetScan(file == null);
    if (file != null) {
      fileTask = new FileListTask(this, file);
      TaskExecutor.getInstance().submitRunnable(fileTask, (byte) 32);
    }
  }

  @Override
  public final byte resolveType(byte type) {
    // The lowest set bit wins: type 6 selects MediaMetaFile and returns 2, and a type with none of
    // bits 1, 2 and 4 throws.
    if ((type & 1) == 1) {
      setFilterClass(MetadataReader.class);
      return 1;
    }
    if ((type & 2) == 2) {
      setFilterClass(MediaMetaFile.class);
      return 2;
    }
    if ((type & 4) == 4) {
      setFilterClass(MediaFileEntry.class);
      return 4;
    }
    throw new UnsupportedOperationException("Type not supported: " + type);
  }

  @Override
  public final FileNode getPending() {
    return fileTask == null ? null : fileTask.root;
  }

  @Override
  public final boolean cancel(boolean mayInterruptIfRunning) {
    // Returns false only when no scan is running; a running task just sees its flag set.
    if (fileTask == null) return false;
    fileTask.cancelled = true;
    fileTask = null;
    return true;
  }

  @Override
  public final void onCleared() {
    super.onCleared();
    EventBus.getInstance().unregister(listener3);
  }

  @Override
  public final void onItemFound(FileNode file) {
    EventBus.getInstance().register(listener3);
    rootFile = file;
    setItem(file);
  }

  @Override
  public final FileNode takeItem() {
    return rootFile;
  }

  @Override
  public final ScanResultListener wrapListener(ScanResultListener listener) {
    if (filterClass == null) return super.wrapListener(listener);
    Filter filter3 = new ClassFilter(filterClass);
    // An existing filter is combined with the class filter through HandlerNotifier.
    if (this.filter != null) {
      filter3 = new HandlerNotifier(filter3, this.filter);
    }
    return new FilteringResultSink(filter3, listener);
  }

  public final void setFilterClass(Class playerClass) {
    if (filterClass == playerClass) return;
    filterClass = playerClass;
    // The FilteringResultSink built for the old class is peeled off, so setListener receives the
    // bare listener.
    ScanResultListener existing = listener instanceof FilteringResultSink ?
        ((FilteringResultSink) listener).delegate : listener;
    setListener(existing);
    if (filterClass == null) return;
    // A current entry that is not of the new class is dropped.
    if (currentEntry != null && !filterClass.isAssignableFrom(currentEntry.getClass())) {
      if (currentEntry != null) currentEntry = null;
    }
  }
}
