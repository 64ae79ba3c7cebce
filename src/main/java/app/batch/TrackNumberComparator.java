/*
 * Orders media file entries by their integer flags, then by collated sort name when the flags tie.
 * For example, flags 3 come before 7 whatever the titles.
 */
package app.batch;

import java.util.Comparator;

import app.media.metadata.MediaFileEntry;

import static app.log.BoxUtils.collator;

public final class TrackNumberComparator implements Comparator<MediaFileEntry> {
    public static final TrackNumberComparator INSTANCE = new TrackNumberComparator();

    @Override
    public int compare(MediaFileEntry t1, MediaFileEntry t2) {
        int compare = Integer.compare(t1.getFlags(), t2.getFlags());
        return compare == 0 ? collator.compare(PathComparator.sortName(t1), PathComparator.sortName(t2)) : compare;
    }
}
