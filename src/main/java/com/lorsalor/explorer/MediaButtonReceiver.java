/*
 * Turns hardware media button broadcasts into playback commands on the PlaybackController
 * instance. Only key-down events are acted on, so each press runs one command. Nothing happens
 * when getInstance returns null or when the key code has no case.
 */
package com.lorsalor.explorer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import app.ui.PlaybackController;

public class MediaButtonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Key-up events of the same press are ignored here.
            if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                PlaybackController controller = PlaybackController.getInstance(null);
                if (controller != null) {
                    // Headset hook, play and play/pause all toggle; next, previous and stop map to
                    // their own calls, and any other key code is ignored.
                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                            controller.togglePlayPause();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            controller.togglePlayPause();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            controller.playNext();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            controller.playPrevious();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                            controller.stopPlayback(true);
                            break;
                    }
                }
            }
        }
    }
}
