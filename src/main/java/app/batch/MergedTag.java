/*
 * Groups media entries by subtype and tracks whether they share one major type, with "*" standing
 * for mixed values.
 */
package app.batch;

import app.media.metadata.MediaFileEntry;
import media.metadata.ImageInfoWrapper;

public final class MergedTag extends FolderNode {
  public static final int FLAG;
  public String mergedValue;

  static {
    FLAG = 0;
  }

  public MergedTag(MediaFileEntry entry) {
    super(entry, entry.getSubtype());
    this.mergedValue = nonEmptyOrUnknown(entry.getMajorType());
  }

  @Override
  public final String getKey() {
    return nonEmptyOrUnknown(file.getSubtype());
  }

  @Override
  public final String getGroupName() {
    return mergedValue;
  }

  @Override
  public final FolderNode addEntry(SortKey key) {
    count += 1;
    MediaFileEntry fileEntry = key.file;
    // An entry with a non-default result replaces a representative file that has only the default.
    if (file.currentResult() == ImageInfoWrapper.DEFAULT
        && fileEntry.currentResult() != ImageInfoWrapper.DEFAULT) {
      // Use more information
      file = key.file;
    }
    String value = fileEntry.getMajorType();
    // Once the value is mixed it stays "*". Entries without a major type still count but leave the
    // value unchanged. Example: "Audio" then "audio" keeps "Audio", and a later "Video" makes it
    // "*".
    if (mergedValue == "*" || value == null) return null;
    if (mergedValue == null) {
      mergedValue = value;
    } else if (!mergedValue.equalsIgnoreCase(fileEntry.getMajorType())) {
      mergedValue = "*";
    }
    return null;
  }

  @Override
  public final String toString() {
    return mergedValue + ": " + getKey();
  }
}
