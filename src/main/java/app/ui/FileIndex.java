/*
 * Collects scan batches into two sets, lower-cased major types in names and lower-cased subtypes
 * in types. It keeps a running count of entries and the sizes of both sets. It also records the
 * last reported error and whether the scan has finished. A full playlist zeroes the counters
 * before being counted like a batch.
 */
package app.ui;

import java.util.HashSet;
import java.util.List;

import app.batch.ScanResultListener;
import app.media.metadata.MediaFileEntry;

public final class FileIndex implements ScanResultListener {
    public final HashSet names = new HashSet(),
    types = new HashSet();
    public String errorMessage;
    public int totalCount, uniqueNameCount, uniqueTypeCount;
    public Throwable error;
    public boolean finished;

    @Override
    public final void add(final Object o) {
        MediaFileEntry le = (MediaFileEntry) o;
    }

    @Override
    public final void logError(String message, Throwable error) {
        errorMessage = message;
        this.error = error;
    }

    @Override
    public final void onBatchReady(List playList) {
        for (Object o : playList) {
            MediaFileEntry le = (MediaFileEntry) o;
            String majorType = le.getMajorType();
            String subtype = le.getSubtype();
            // HashSet accepts null, so entries with no major type or subtype add a single null
            // element, which counts once toward the distinct totals.
            names.add(majorType == null ? null : majorType.toLowerCase());
            types.add(subtype == null ? null : subtype.toLowerCase());
        }
        // The total accumulates across batches; only onPlaylistsReady sets it back to zero.
        totalCount += playList.size();
        uniqueNameCount = names.size();
        uniqueTypeCount = types.size();
    }

    @Override
    public final void onPlaylistsReady(List playList) {
        // Only the counters are zeroed; the sets keep their earlier values, and the unique counts
        // are recomputed from them.
        totalCount = uniqueNameCount = uniqueTypeCount = 0;
        onBatchReady(playList);
    }

    @Override
    public final void onFinished() {
        finished = true;
    }

    @Override
    public final void remove(final Object o) {
        MediaFileEntry le = (MediaFileEntry) o;
    }

    @Override
    public final void replaceItem(final Object o, final int i, final Object o2) {
        MediaFileEntry le = (MediaFileEntry) o;
        le = (MediaFileEntry) o2;
    }
}
