/*
 * Hides part of a player view's overlay once an animation finishes: action 0 makes the pause
 * button invisible, and action 1 or any other value removes the controls.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public final class AnimationEndListener extends AnimatorListenerAdapter {
    public final VideoPlayerView owner;
    public final int endAction;

    public AnimationEndListener(VideoPlayerView owner, int action) {
        endAction = action;
        this.owner = owner;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        switch (endAction) {
            case 0:
                owner.pauseButton.setVisibility(View.INVISIBLE);
                break;
            case 1:
            default:
                // GONE, unlike INVISIBLE, also gives up the controls' layout space.
                owner.controls.setVisibility(View.GONE);
        }
    }
}
