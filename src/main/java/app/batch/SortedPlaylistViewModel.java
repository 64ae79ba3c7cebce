/*
 * When the action model's state is OverwriteConfirm, lists its pending file records sorted with a
 * header record before each parent folder. It preselects records whose recorded size differs from
 * the file's current length. Any other state gives an empty list.
 */
package app.batch;

import android.app.Application;

import app.common.SwitchComparator;
import filecopy.FileRecord;
import storage.file.FileNode;

import java.util.ArrayList;
import java.util.Collections;

public final class SortedPlaylistViewModel extends ObservableListViewModel {
  public static final SwitchComparator SORT_BY_PARENT = new SwitchComparator(26);
  public final ActionViewModel actionModel;
  public OverwriteConfirm playlist;

  public SortedPlaylistViewModel(Application app, ActionViewModel actionModel) {
    super(app);
    this.actionModel = actionModel;
    if (actionModel.state instanceof OverwriteConfirm) {
      playlist = (OverwriteConfirm) actionModel.state;

      ArrayList<FileRecord> dest = new ArrayList<>(playlist.stats.pending);
      Collections.sort(dest, SORT_BY_PARENT);

      ArrayList<FileRecord> sorted = new ArrayList<>();
      FileNode lastParent = null;
      for (FileRecord record : dest) {
        FileNode parent = record.file.getParent();
        // A header, which is a FileRecord for the parent with Long.MIN_VALUE sizes, is added
        // whenever the parent changes: a/x, a/y, b/z become a, a/x, a/y, b, b/z.
        if (!parent.equals(lastParent)) {
          sorted.add(new FileRecord(parent, Long.MIN_VALUE, Long.MIN_VALUE));
          lastParent = parent;
        }
        long length = record.size;
        // Records with a zero or negative recorded size are never preselected.
        if (length > 0) {
          if (record.file.getLength() != length) setSelected(record, true);
        }
        sorted.add(record);
      }
      onPlaylistsReady(sorted);
    } else {
      onPlaylistsReady(Collections.emptyList());
    }
    onFinished();
  }
}
