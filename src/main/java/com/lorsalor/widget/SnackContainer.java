package com.lorsalor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

/** Holds at most one snack at the bottom of the screen. */
public class SnackContainer extends FrameLayout {
    public SnackContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Removes the snack from the container that shows it. */
    public static void dismissSnack(View snack) {
        final ViewParent parent = snack.getParent();
        if (parent instanceof SnackContainer) {
            ((SnackContainer) parent).setSnack(null);
        }
    }

    public View getSnack() {
        return getChildCount() == 0 ? null : getChildAt(0);
    }

    /** Replaces the current snack; null hides the container. */
    public void setSnack(View snack) {
        removeAllViews();
        if (snack != null) {
            addView(snack);
        }
        setVisibility(snack == null ? GONE : VISIBLE);
    }
}
