package app.media.ebml;

/**
 * Matroska dates count from 2001-01-01T00:00:00 UTC.
 */
public final class EbmlTimeBase {
    /**
     * That instant in Java milliseconds.
     */
    public static final long EPOCH_OFFSET = 978307200000L;

    private EbmlTimeBase() {
    }
}
