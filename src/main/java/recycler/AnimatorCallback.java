package recycler;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import ui.photo.FastScrollerDecor;

/**
 * Ends the fast scroller's fade: faded out to 0 it is hidden (animation state 0), otherwise it
 * stays shown (state 2). A cancelled fade leaves the state to whoever cancelled it.
 */
public final class AnimatorCallback extends AnimatorListenerAdapter {
    public final FastScrollerDecor decor;
    public boolean cancelled;

    public AnimatorCallback(FastScrollerDecor decor, int kind) {
        this.decor = decor;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (cancelled) {
            cancelled = false;
            return;
        }
        if ((float) decor.animator.getAnimatedValue() == 0) {
            decor.animationState = 0;
            decor.setState(0);
        } else {
            decor.animationState = 2;
            decor.recyclerView.invalidate();
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        cancelled = true;
    }
}
