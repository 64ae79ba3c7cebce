/*
 * Orders media file entries for album listings: by major type, then subtype, then the integer
 * flags, then the sort name from PathComparator. Each step uses the shared collator and runs only
 * when the step before it ties.
 */
package app.batch;

import java.util.Comparator;

import app.media.metadata.MediaFileEntry;

import static app.log.BoxUtils.collator;

public final class AlbumTrackComparator implements Comparator<MediaFileEntry> {
    public static final AlbumTrackComparator INSTANCE = new AlbumTrackComparator();

    @Override
    public int compare(MediaFileEntry lhs, MediaFileEntry rhs) {
        int compare = collator.compare(lhs.getMajorType(), rhs.getMajorType());
        if (compare == 0) {
            compare = collator.compare(lhs.getSubtype(), rhs.getSubtype());
            if (compare == 0) {
                // Flags compare as plain integers, so 2 sorts before 10.
                compare = Integer.compare(lhs.getFlags(), rhs.getFlags());
                if (compare == 0) {
                    compare = collator.compare(PathComparator.sortName(lhs), PathComparator.sortName(rhs));
                }
            }
        }
        return compare;
    }
}
