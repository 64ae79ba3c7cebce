/*
 * Receives transfer events: start, each ready media entry, completion, cancellation, failure and
 * retry.
 */
package app.ui;

import app.media.metadata.MediaFileEntry;

public interface TransferCallback {
    void onCompleted();

    void onCancelled();

    void onItemReady(MediaFileEntry entry);

    void onStarted();

    void onFailed(Exception exception);

    void onRetried();
}
