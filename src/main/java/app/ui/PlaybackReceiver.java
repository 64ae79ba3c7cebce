/*
 * Routes broadcasts to a PlaybackController, and the int given at construction chooses the
 * behaviour. 0 pauses audio when output is becoming noisy. 1 maps the play, next and previous
 * action strings to toggle, skip forward and skip back. Any other value clears the queue and stops
 * playback.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

public final class PlaybackReceiver extends BroadcastReceiver {
    public final int action;
    public final PlaybackController player;

    public PlaybackReceiver(PlaybackController controller, int id) {
        action = id;
        player = controller;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (action) {
            case 0: {
                if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(
                        intent.getAction())) {
                    // Pauses only if something is playing, so a noisy event while already paused
                    // leaves the state unchanged.
                    if (player.isPlaying()) {
                        player.pause();
                    }
                }
                break;
            }
            case 1: {
                String action = intent.getAction();
                if ("com.lorsalor.audioPlayer.PLAY".equals(action)) {
                    player.togglePlayPause();
                } else if ("com.lorsalor.audioPlayer.NEXT".equals(action)) {
                    player.playNext();
                } else if ("com.lorsalor.audioPlayer.PREVIOUS".equals(action)) {
                    player.playPrevious();
                }

                break;
            }
            default:
                player.items.clear();
                player.stopPlayback(true);
                break;
        }
    }
}
