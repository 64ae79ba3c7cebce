package app.check;

import app.media.metadata.BaseExtractor;
import media.metadata.ImageInfoWrapper;

/**
 * Tests on media entries.
 */
public final class MediaChecks {
    /** True when the entry holds a small preview (an embedded thumbnail) that can be shown first */
    public static boolean hasPreview(BaseExtractor entry) {
        return entry.currentResult() != ImageInfoWrapper.DEFAULT;
    }
}
