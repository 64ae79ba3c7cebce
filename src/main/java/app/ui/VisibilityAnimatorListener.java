/*
 * Applies the final view state when an animation ends: the stored layout params when showing, or
 * the visibility of the transport views when hiding.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Defers changes to visibility and layout until animations have finished.
 */
public final class VisibilityAnimatorListener extends AnimatorListenerAdapter {
	public final AudioFragment fragment;
	public final boolean show;
	public final ViewGroup.MarginLayoutParams layoutParams;
	public final int visibility;
	public VisibilityAnimatorListener(AudioFragment af, boolean visible, ViewGroup.MarginLayoutParams lp, int vis) {
		fragment = af;
		show = visible;
		layoutParams = lp;
		visibility = vis;
	}

	@Override
	public final void onAnimationEnd(Animator animation) {
		if (show) {
			fragment.content.setLayoutParams(layoutParams);
		} else {
			// A visibility value of 0 makes the transport invisible and any other value shows it.
			// The extended transport is visible only for 2, so a value of 1 shows just the plain
			// transport.
			fragment.transport.setVisibility(
                    visibility == 0 ? View.INVISIBLE : View.VISIBLE);
            fragment.transportExtended.setVisibility(
                    visibility != 2 ? View.INVISIBLE : View.VISIBLE);
		}
	}
}
