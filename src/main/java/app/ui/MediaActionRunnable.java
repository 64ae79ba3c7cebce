package app.ui;

import android.os.Handler;
import android.os.Looper;

/**
 * Counts the presses of a headset's single button (MediaButtonCallback) until 250 ms pass
 * without another press, then acts on the main thread: one press plays or pauses, two skip to
 * the next track, three go back to the previous one.
 */
public final class MediaActionRunnable implements Runnable {
    public final MediaButtonCallback callback;
    public volatile long deadline;
    public volatile int pressCount;

    public MediaActionRunnable(MediaButtonCallback callback) {
        this.callback = callback;
        // The thread may start before the first press sets the deadline.
        deadline = System.currentTimeMillis() + 250L;
    }

    @Override
    public void run() {
        long wait;
        while ((wait = deadline - System.currentTimeMillis()) > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                break;
            }
        }
        final int presses = pressCount;
        // Later presses start a new handler.
        callback.pressHandler = null;
        final PlaybackController player = callback.fragment.player;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (presses == 1) {
                player.togglePlayPause();
            } else if (presses == 2) {
                player.playNext();
            } else if (presses > 2) {
                player.playPrevious();
            }
        });
    }
}
