package r2;

import android.media.MediaPlayer;
import android.widget.SeekBar;

import app.ui.AudioFragment;

/**
 * The seek bar of the audio player (kind 1, AudioFragment). The bar counts seconds; while the user
 * drags it, the position refresh leaves it alone, and letting go seeks the player.
 */
public final class SeekListener implements SeekBar.OnSeekBarChangeListener {
    public final int kind;
    public final AudioFragment fragment;

    public SeekListener(int kind, AudioFragment fragment) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            fragment.currentTime.setText(com.google.android.gms.internal.measurement.o3_2.s(progress * 1000L));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        fragment.seeking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        fragment.seeking = false;
        final MediaPlayer mp = fragment.player.mediaPlayer;
        // Only a prepared player can seek.
        if (mp != null && fragment.player.prepared) {
            mp.seekTo(seekBar.getProgress() * 1000);
        }
    }
}
