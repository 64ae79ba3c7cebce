/*
 * Orders media file entries by collated subtype, then integer flags, then collated sort name. It
 * is AlbumTrackComparator without the major-type step, so entries with the same subtype but
 * different major types interleave.
 */
package app.batch;

import java.util.Comparator;

import app.media.metadata.MediaFileEntry;

import static app.log.BoxUtils.collator;

public final class TrackSortComparator implements Comparator<MediaFileEntry> {
    public static final TrackSortComparator INSTANCE = new TrackSortComparator();

    @Override
    public int compare(MediaFileEntry lhs, MediaFileEntry rhs) {
        int compare = collator.compare(lhs.getSubtype(), rhs.getSubtype());
        if (compare == 0) {
            compare = Integer.compare(lhs.getFlags(), rhs.getFlags());
            if (compare == 0) {
                compare = collator.compare(PathComparator.sortName(lhs), PathComparator.sortName(rhs));
            }
        }
        return compare;
    }
}
