/*
 * Handles clicks on a video item: mode 0 hands the bound item to the host activity's
 * file-selection handler, and any other mode toggles playback from the controls-shown flag.
 */
package app.ui;

import android.view.View;

import com.google.android.exoplayer2.Player;

public final class ControlClickListener implements View.OnClickListener {
    public final VideoPlayerView owner;
    public final int mode;

    public ControlClickListener(VideoPlayerView owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        final VideoPlayerView owner = this.owner;
        switch (mode) {
            case 0:
                final MainActivity activity = (MainActivity) owner.adapter.host.requireActivity();
                activity.onFileSelected(owner.boundItem);
                break;
            default:
                Boolean controlsShown = owner.controlsShown;
                // A null flag means the click is ignored.
                if (controlsShown != null) {
                    if (controlsShown == Boolean.FALSE) {
                        Player vc = owner.player;
                        // A finished video is rewound to 0 before resuming, so it restarts instead
                        // of ending again at once.
                        if (vc.getPlaybackState() == Player.STATE_ENDED) {
                            owner.player.seekTo(0L);
                        }
                    }
                    // Playback is the inverse of the flag: FALSE gives setPlayWhenReady(true),
                    // TRUE pauses.
                    owner.player.setPlayWhenReady(!controlsShown);
                }
        }
    }
}
