/*
 * Intercepts quick taps on chosen views before the children see them. setOnClickTargets records
 * the listener and wraps each view, onLayout copies each view's hit rectangle, and
 * dispatchTouchEvent matches the down position against those rectangles. pressedTarget carries the
 * match from the down event to the up or cancel event. The rectangles stay empty until a layout
 * pass runs after setOnClickTargets, so no target can be hit before then.
 */
package com.lorsalor.explorer;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Dispatches touch events to clickable targets.
 */
public class TouchFrameLayout extends FrameLayout {
    public OnClickListener clickListener;
    public TouchTarget pressedTarget;
    public TouchTarget[] touchTargets;

    public class TouchTarget {
        public final Rect hitRect = new Rect();
        public final View view;

        public TouchTarget(View view) {
            this.view = view;
        }
    }

    public TouchFrameLayout(Context context) {
        this(context, null);
    }

    /**
     * A null or empty views argument turns interception off by clearing touchTargets, though the
     * listener is still replaced; calling this again discards the old targets and their
     * rectangles.
     */
    public void setOnClickTargets(OnClickListener clickListener, View...views) {
        this.clickListener = clickListener;

        if (views == null || views.length == 0) {
            touchTargets = null;
            return;
        }
        touchTargets = new TouchTarget[views.length];
        for (int i = 0; i < views.length; i++) {
            TouchTarget touchTarget = new TouchTarget(views[i]);
            touchTargets[i] = touchTarget;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        if (touchTargets != null) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    int x = (int) motionEvent.getX();
                    int y = (int) motionEvent.getY();
                    // When rectangles overlap, the first target in array order wins; a miss leaves
                    // pressedTarget null.
                    for (TouchTarget touchTarget : touchTargets) {
                        if (touchTarget.hitRect.contains(x, y)) {
                            pressedTarget = touchTarget;
                            break;
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (pressedTarget != null) {
                        long touchTime = motionEvent.getEventTime() - motionEvent.getDownTime();
                        // Only a release within the tap timeout counts: a down at 1000 ms and an
                        // up at 1050 ms give 50 ms, which is a click only if it is below the
                        // timeout.
                        if (touchTime < ViewConfiguration.getTapTimeout()) {
                            clickListener.onClick(pressedTarget.view);
                            // Rewriting the up as a cancel before super runs makes children end
                            // their own press without a click, so the tap is not handled twice.
                            motionEvent.setAction(MotionEvent.ACTION_CANCEL);
                        }
                    }
                    pressedTarget = null;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    pressedTarget = null;
                    break;
                default:
                    break;
            }
        }
        return super.dispatchTouchEvent(motionEvent);
    }

    @Override
    public void onLayout(boolean b, int left, int top, int right, int bottom) {
        super.onLayout(b, left, top, right, bottom);
        if (touchTargets != null) {
            for (TouchTarget touchTarget : touchTargets) {
                // getHitRect reports the rectangle in the view's parent coordinates, which match
                // this layout's event coordinates only for direct children.
                touchTarget.view.getHitRect(touchTarget.hitRect);
            }
        }
    }

    public TouchFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
