package app.media.metadata;

import android.util.SparseArray;

import storage.file.FileNode;

/** A media item we can filter by type */
public final class TypedMediaEntry extends MediaEntry {
  static {
    new SparseArray<>();
  }

  public final byte type;

  public TypedMediaEntry(FileNode file, byte type) {
    super(file);
    this.type = type;
  }

  @Override
  public final byte getType() {
    return type;
  }
}
