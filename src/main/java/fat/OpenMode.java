/*
 * Channel open modes; checkChannelAccess refuses every mode except READ on a read-only volume.
 */
package fat;

public enum OpenMode {READ, WRITE, WRITE_SYSTEM}
