package app.batch;

import storage.file.FileNode;

/**
 * Filter that matches child {@link storage.file.FileNode}s of a given parent file.
 */
public final class ParentFileFilter extends MediaChangeHandler {
  public final ItemSlot source;

  public ParentFileFilter(ObservableListViewModel model, ItemSlot source) {
    super(model);
    this.source = source;
  }

  @Override
  protected final boolean acceptsItem(FileNode file) {
    // Nothing matches while no listing is pending; otherwise only direct children of the pending
    // folder match.
    FileNode folder = source.getPending();
    if (folder == null) return false;
    return folder.equals(file.getParent());
  }
}
