/*
 * Abstract ScanResultListener whose five batch and item callbacks are final no-ops, so no subclass
 * can react to them.
 */
package app.batch;

import java.util.List;

/**
 * Listener that ignores all events.
 */
public abstract class EmptyListener implements ScanResultListener {
  @Override
  public final void onBatchReady(List list) {}

  @Override
  public final void onPlaylistsReady(List folderNodes) {}

  @Override
  public final void add(Object item) {}

  @Override
  public final void remove(Object item) {}

  @Override
  public final void replaceItem(Object oldItem, int newTag, Object newItem) {}
}
