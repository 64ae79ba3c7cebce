/*
 * Media session callback that forwards transport controls to the notifier's player and turns
 * headset-button presses into a counted burst. The first hook or play/pause key-down starts a
 * MediaActionRunnable on a new thread and keeps it in pressHandler. Each press, including the
 * first, moves its deadline to 250 ms from now and raises its press count.
 */
package app.ui;

import android.content.Intent;
import android.media.session.MediaSession;
import android.view.KeyEvent;

public final class MediaButtonCallback extends MediaSession.Callback {
    public final MediaNotifier fragment;

    public MediaActionRunnable pressHandler;

    public MediaButtonCallback(MediaNotifier fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onMediaButtonEvent(Intent intent) {
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            final KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Only key-down events count, so the matching key-up does not register as a second
            // press.
            if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                final int keyCode = keyEvent.getKeyCode();
                if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
                    || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                    MediaActionRunnable handler = this.pressHandler;
                    if (handler == null) {
                        handler = this.pressHandler = new MediaActionRunnable(this);
                        new Thread(handler).start();
                    }
                    // Example: presses at 0 and 100 ms leave pressCount at 2, with the deadline at
                    // 350 ms.
                    handler.deadline = System.currentTimeMillis() + 250L;
                    handler.pressCount++;
                    return true;
                }
            }
        }
        return super.onMediaButtonEvent(intent);
    }

    /**
     * Play and pause both toggle, so either command flips the current state.
     */
    @Override
    public final void onPause() {
        fragment.player.togglePlayPause();
    }

    @Override
    public final void onPlay() {
        fragment.player.togglePlayPause();
    }

    @Override
    public final void onSkipToNext() {
        fragment.player.playNext();
    }

    @Override
    public final void onSkipToPrevious() {
        fragment.player.playPrevious();
    }

    @Override
    public final void onStop() {
        fragment.player.stopPlayback(true);
    }
}
