package u5;

import app.log.Filter;
import app.media.metadata.MediaFileEntry;

/**
 * Keeps the tracks of one artist and/or album (AudioFragment modes 1 and 2). A null value
 * matches any tag; "!UNKNOWN!" matches a missing tag.
 */
public final class TrackFilter implements Filter {
    public static final String UNKNOWN = "!UNKNOWN!";

    public final String artist;
    public final String album;

    public TrackFilter(String artist, String album) {
        this.artist = artist;
        this.album = album;
    }

    public static boolean matches(String value, String tag) {
        if (value == null) {
            return true;
        }
        return UNKNOWN.equals(value) ? tag == null : value.equals(tag);
    }

    @Override
    public boolean accept(Object item) {
        if (!(item instanceof MediaFileEntry)) {
            return false;
        }
        final MediaFileEntry track = (MediaFileEntry) item;
        return matches(artist, track.getMajorType()) && matches(album, track.getSubtype());
    }
}
