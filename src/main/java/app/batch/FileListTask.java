/*
 * Lists one folder's children and publishes them to a FileScanViewModel as typed media entries in
 * timed batches. Media-typed files either become meta files on the spot in legacy mode or are
 * queued by child index for a follow-up TaskRunnable. The first batch replaces the owner's list
 * through onPlaylistsReady, and later ones go through onBatchReady. onFinished is called only when
 * no follow-up scan is needed. The owner sets cancelled to stop the task, and a cancelled run
 * returns without any final callback.
 */
package app.batch;

import android.os.SystemClock;
import android.util.SparseArray;

import app.media.metadata.MediaEntry;
import app.media.metadata.MetaFileTypes;
import app.media.metadata.TypedMediaEntry;
import app.task2.TaskRunnable;
import app.ui.TaskExecutor;
import media.metadata.FileTypeDetector;
import storage.file.FileNode;
import util.tasks.AbstractCancelable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public final class FileListTask extends AbstractCancelable implements Runnable {
  public final FileScanViewModel owner;
  public final FileNode root;
  public TaskRunnable pending;

  public FileListTask(FileScanViewModel owner, FileNode root) {
    this.owner = owner;
    this.root = root;
  }

  @Override
  public final void run() {
    try {
      if (cancelled) return;

      FileNode[] fileList = root.getChildren();
      // A null child array is reported through owner.logError, not treated as an empty folder.
      if (fileList == null) throw new IOException("Get Files Failed.");

      List<MediaEntry> batch = new ArrayList<>();
      // Stays null in legacy mode; every use of it is guarded by legacyMode.
      SparseArray<TypedMediaEntry> toScan = owner.legacyMode ? null : new SparseArray<>();
      // Partial results are published every 500 ms.
      long nextPublish = SystemClock.elapsedRealtime() + 500L;
      boolean first = true;
      int i = 0;
      while (i < fileList.length) {
        MediaEntry entry;
        FileNode file = fileList[i];
        if (cancelled) return;
        if (file.isDirectory()) {
          batch.add(new TypedMediaEntry(file, (byte) 0x10));
        } else {
          String extension = FileTypeDetector.getExtensionWithoutDot(file.getName());
          byte kind = MetaFileTypes.typeForExtension(extension);
          // Kinds with any of the low three bits set need metadata: a kind of 0x12 passes, 0x10
          // does not.
          if ((kind & 0x7) != 0) {
            if (owner.legacyMode) {
              entry = MetaFileTypes.createMetaFile(owner.getApplication(), file, extension);
            } else {
              entry = new TypedMediaEntry(file, kind);
              // Keyed by the child's index in fileList.
              toScan.put(i, (TypedMediaEntry) entry);
            }
          } else {
            entry = new TypedMediaEntry(file, kind);
          }
          if (cancelled) return;
          batch.add(entry);
          // Checked only after a file, so a run of folders alone never triggers a publish.
          if (SystemClock.elapsedRealtime() >= nextPublish) {
            if (first) {
              // Copies are sent because batch is cleared and refilled afterwards.
              owner.onPlaylistsReady(new ArrayList<>(batch));
              first = false;
            } else {
              owner.onBatchReady(new ArrayList<>(batch));
            }
            batch.clear();
            nextPublish = SystemClock.elapsedRealtime() + 500L;
          }
        }
        i += 1;
      }
      // Publish the final batch.
      if (first || !batch.isEmpty()) {
        if (first) {
          owner.onPlaylistsReady(batch);
        } else {
          owner.onBatchReady(batch);
        }
      }
      if (owner.legacyMode || toScan.size() == 0) {
        owner.onFinished();
      } else {
        pending = new TaskRunnable(toScan, this, owner.getApplication());
        byte priority = ((ConcurrentHashMap) pending.firstArg).isEmpty() ? (byte) 48 : (byte) 19;
        TaskExecutor.getInstance().submitRunnable(pending, priority);
      }
    } catch (IOException ex) {
      owner.logError("List Files Failed.", ex);
    }
  }

  @Override
  public final String toString() {
    return FileListTask.class.getSimpleName() + ": " + root.getPath();
  }
}
