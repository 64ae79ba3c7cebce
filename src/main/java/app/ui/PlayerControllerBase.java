package app.ui;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.PlaybackState;

import app.media.metadata.MediaFileEntry;
import com.lanmebex.nexususb.importer.NexusUsbImporterApplication;

/**
 * Reacts to {@link PlaybackController} events and audio focus changes by updating the
 * playback state
 */
public abstract class PlayerControllerBase implements TransferCallback,
        AudioManager.OnAudioFocusChangeListener {
    public final PlaybackController player;
    /** whether the volume is currently ducked */
    public boolean ducked;
    public NexusUsbImporterApplication context;

    /**
     * Create a {@link TransferCallback} for the supplied player
     *
     * @param player the player
     */
    public PlayerControllerBase(final PlaybackController player) {
        this.player = player;
        this.ducked = false;
    }

    @Override
    public final void onStarted() {
    }

    /**
     * state is a PlaybackState constant, or Integer.MIN_VALUE to refresh without a new playback
     * state.
     */
    public abstract void updateNotification(final int state);

    /**
     * A finished item is shown as paused, not stopped.
     */
    @Override
    public final void onCompleted() {
        updateNotification(PlaybackState.STATE_PAUSED);
    }

    /** The controller sends onRetried when it stops. */
    @Override
    public final void onRetried() {
        updateNotification(PlaybackState.STATE_STOPPED);
    }

    /** The controller sends onCancelled when playback starts or resumes. */
    @Override
    public final void onCancelled() {
        updateNotification(PlaybackState.STATE_PLAYING);
    }

    @Override
    public final void onFailed(final Exception task) {
    }

    @Override
    public final void onItemReady(final MediaFileEntry item) {
        updateNotification(PlaybackState.STATE_BUFFERING);
    }

    /**
     * Ducks, restores or pauses playback as the audio focus changes
     */
    @Override
    public void onAudioFocusChange(final int focusChange) {
        final PlaybackController player = this.player;
        if (this.ducked && focusChange > 0) {
            final MediaPlayer mp = player.mediaPlayer;
            if (mp != null) {
                mp.setVolume(1.0f, 1.0f);
            }
            this.ducked = false;
        }
        if (focusChange < 0) {
            final MediaPlayer mp = player.mediaPlayer;
            if (mp != null && mp.isPlaying()) {
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                    this.ducked = true;
                    player.mediaPlayer.setVolume(0.2f, 0.2f);
                } else {
                    player.pause();
                }
            }
        }
    }
}
