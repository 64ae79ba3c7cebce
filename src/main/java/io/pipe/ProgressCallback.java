/*
 * Adapts an Android CancellationSignal to Cancellable, so a copy stops once the signal is
 * cancelled.
 */
package io.pipe;

import android.os.CancellationSignal;

public final class ProgressCallback implements Cancellable {
    public final CancellationSignal signal;

    public ProgressCallback(final CancellationSignal signal) {
        this.signal = signal;
    }

    @Override
    public final boolean isCancelled() {
        return this.signal.isCanceled();
    }
}
