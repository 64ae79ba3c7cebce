/*
 * Orders media entries with the collator on a sort name: a MediaFileEntry's title, otherwise the
 * entry's name.
 */
package app.batch;

import java.util.Comparator;

import app.media.metadata.MediaEntry;
import app.media.metadata.MediaFileEntry;

import static app.log.BoxUtils.collator;

public final class PathComparator implements Comparator<MediaEntry> {
    public static final PathComparator INSTANCE = new PathComparator();

    /**
     * The track comparators also use this as their last tiebreak, so titles decide the order among
     * otherwise equal files.
     */
    public static String sortName(MediaEntry entry) {
        return entry instanceof MediaFileEntry ?
                ((MediaFileEntry) entry).getTitle() : entry.getName();
    }

    @Override
    public int compare(MediaEntry lhs, MediaEntry rhs) {
        return collator.compare(sortName(lhs), sortName(rhs));
    }
}
