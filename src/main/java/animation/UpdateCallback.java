package animation;

import android.animation.ValueAnimator;

import ui.photo.FastScrollerDecor;

/** Applies the fast scroller's fade value (0..1) as the alpha of its vertical thumb and track. */
public final class UpdateCallback implements ValueAnimator.AnimatorUpdateListener {
    public final FastScrollerDecor decor;

    public UpdateCallback(int kind, FastScrollerDecor decor) {
        this.decor = decor;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        final int alpha = (int) (255 * (float) animation.getAnimatedValue());
        decor.verticalThumb.setAlpha(alpha);
        decor.verticalTrack.setAlpha(alpha);
        decor.recyclerView.invalidate();
    }
}
