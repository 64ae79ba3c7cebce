/*
 * Base for view models that list one file system's media entries. It tracks a synchronized set of
 * active files and the current entry, and resetScan cancels and clears a scan.
 */
package app.batch;

import android.app.Application;

import app.media.metadata.MediaEntry;
import com.lorsalor.fs.IFileSystem;
import util.tasks.Cancelable;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public abstract class FileSystemViewModel extends ObservableListViewModel implements Cancelable, MediaSource {
  public final IFileSystem fileSystem;
  public final Set activeFiles = Collections.synchronizedSet(new HashSet<>());
  public MediaEntry currentEntry;

  public FileSystemViewModel(Application app, IFileSystem fileSystem) {
    super(app);
    this.fileSystem = fileSystem;
  }

  @Override
  public final IFileSystem getFileSystem2() {
    return fileSystem;
  }

  public abstract byte resolveType(byte type);

  @Override
  public void onCleared() {
    listener = null;
    resetScan(false);
  }

  @Override
  public final void clearState() {
    activeFiles.clear();
    super.clearState();
  }

  public final void resetScan(boolean selection) {
    cancel(true);
    // true publishes an empty, finished list; false clears the list and activeFiles.
    if (selection) {
      onPlaylistsReady(Collections.emptyList());
      onFinished();
    } else {
      clearState();
    }
    // Both branches leave currentEntry null.
    if (selection) {
      if (currentEntry != null) currentEntry = null;
    } else {
      currentEntry = null;
    }
  }

  @Override
  public final void notifyRemoved(Object item, ScanResultListener filteredListener) {
    MediaEntry file = (MediaEntry) item;
    // A removed entry that is the current one stops being current.
    if (currentEntry == file && currentEntry != null) {
      currentEntry = null;
    }
    super.notifyRemoved(file, filteredListener);
  }
}
