package app.log;

import java.util.Comparator;

/**
 * Shared helpers. NAME_COMPARATOR orders names that may be absent: null first, then by UTF-16
 * units.
 */
public final class BoxUtils {

    public static final Comparator<String> NAME_COMPARATOR = Comparator.nullsFirst(Comparator.<String>naturalOrder());

    private BoxUtils() {
    }
}
