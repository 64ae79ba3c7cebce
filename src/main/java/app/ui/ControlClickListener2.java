/*
 * Turns a click into one player control chosen by the action code fixed at construction. onClick
 * dispatches on that code to the fragment's PlaybackController or to fragment state, then
 * refreshes the icon the change affects.
 */
package app.ui;

import android.view.View;

import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;

/** Routes click events from {@link AudioFragment} to the corresponding action */
public final class ControlClickListener2 implements View.OnClickListener {
    public final AudioFragment fragment;
    /**
     * Codes 0 to 4 each select a case in onClick; every other value falls through to the
     * repeat-mode cycle.
     */
    public final int action;

    public ControlClickListener2(AudioFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onClick(View view) {
        switch (action) {
            case 0:
                fragment.player.togglePlayPause();
                break;
            case 1:
                fragment.player.playNext();
                break;
            case 2:
                // Subtracting from 3 swaps the values 1 and 2: a state of 1 becomes 2, and 2
                // becomes 1.
                fragment.setTransportState(3 - fragment.transportState);
                break;
            case 3:
                fragment.player.playPrevious();
                break;
            case 4:
                PlaybackController player = fragment.player;
                // The assignment flips the flag and tests its new value. The list is shuffled in
                // place, and callbacks get onStarted, only when shuffle turns on; turning it off
                // keeps the current order.
                if (player.shuffled = !player.shuffled) {
                    Collections.shuffle(player.items);
                    for (TransferCallback c : player.callbacks) {
                        c.onStarted();
                    }
                }
                if (fragment.player.shuffled) {
                    fragment.shuffleIcon.setColorFilter(fragment.accentFilter);
                } else {
                    fragment.shuffleIcon.setColorFilter(null);
                }
                fragment.shuffleButton.invalidate();
                break;
            default:
                player = fragment.player;
                // Cycles OFF, ALL, ONE: from REPEAT_ONE (2), 2 + 1 = 3 exceeds it and wraps to
                // REPEAT_OFF (0).
                int repeatMode = player.repeatMode + 1;
                if (repeatMode > PlaybackController.REPEAT_ONE) {
                    repeatMode = PlaybackController.REPEAT_OFF;
                }
                player.repeatMode = repeatMode;
                fragment.updateRepeatIcon();
                break;
        }
    }
}
