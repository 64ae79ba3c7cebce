package app.ui;

import android.view.View;

import engine.EngineImpl;
import media.SeekablePlayer;

/**
 * Mode 0 opens the item in the activity; any other mode toggles playback.
 */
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
                final MainActivity activity = (MainActivity) owner.adapter.fragment.requireActivity();
                activity.onFileSelected(owner.item);
                break;
            default:
                Boolean controlsShown = owner.controlsShown;
                // A null controlsShown ignores the click. When it is FALSE, playback starts and,
                // if the synced state is 4, first seeks to the start. When it is TRUE, playback
                // stops.
                if (controlsShown != null) {
                    if (controlsShown == Boolean.FALSE) {
                        EngineImpl vc = (EngineImpl) owner.player;
                        vc.syncState();
                        if (vc.stateInfo.playbackState == 4) {
                            ((SeekablePlayer) owner.player).seekTo(0L);
                        }
                    }
                    ((EngineImpl) owner.player).setPlaying(!controlsShown);
                }
        }
    }
}
