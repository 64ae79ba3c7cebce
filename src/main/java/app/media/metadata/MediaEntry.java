/*
 * Base for media items keyed by their file: equality needs the same file id and name, hashing
 * truncates the id to int so equal entries hash alike, and ordering is by name.
 */
package app.media.metadata;

import storage.file.FileNode;

/**
 * A media file
 */
public abstract class MediaEntry implements Comparable<MediaEntry>, Cloneable {

  public final FileNode file;

  public MediaEntry(FileNode file) {
    this.file = file;
  }

  @Override
  public int compareTo(MediaEntry another) {
    return compareByName(another);
  }

  @Override
  public boolean equals(Object o) {
    return o == this || (o instanceof MediaEntry
            && getKey() == ((MediaEntry) o).getKey() && getName().equals(((MediaEntry) o).getName()));
  }

  @Override
  public final MediaEntry clone() {
    try {
      return (MediaEntry) super.clone();
    } catch (CloneNotSupportedException e) {
      return null;
    }
  }

  @Override
  public final int hashCode() {
    return (int) getKey();
  }

  public final long getKey() {
    return file.getId();
  }

  public final String getName() {
    return file.getName();
  }

  /**
   * @return The item type of this item
   */
  public abstract byte getType();

  /**
   * Sort by file name
   */
  public int compareByName(MediaEntry another) {
    return getName().compareTo(another.getName());
  }

  @Override
  public String toString() {
    return file.getName();
  }

  public long getTimestamp() {
    // Long.MIN_VALUE marks a missing modification time, in which case the creation time is used.
    final long lastModified = file.getLastModified();
    return lastModified == Long.MIN_VALUE ? file.getCreationTime() : lastModified;
  }
}
