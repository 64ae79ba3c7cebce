package app.ui;

import app.batch.Reloadable;

/**
 * A {@link Reloadable} that resets and refreshes the controller
 * passed to it.
 */
public final class PendingCall implements Reloadable {

    public final com.google.android.exoplayer2.Player target;
    public final Boolean flag;
    public final CharSequence label;

    public PendingCall(com.google.android.exoplayer2.Player target, Boolean flag, CharSequence label) {
        this.target = target;
        this.flag = flag;
        this.label = label;
    }

    @Override
    public final void reload() {
        // Stop runs before release: the parked player is dropped with its cache entry.
        com.google.android.exoplayer2.Player target = this.target;
        target.stop();
        target.release();
    }
}
