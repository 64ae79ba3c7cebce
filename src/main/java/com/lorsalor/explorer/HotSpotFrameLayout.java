/*
 * Lets quick taps inside chosen child areas skip normal dispatch and go to one click listener.
 * onLayout copies each hot spot view's hit rectangle into its rect, in this layout's coordinates.
 * dispatchTouchEvent remembers the spot under a down; if the up follows within 150 ms, it reports
 * a click on that view and keeps the up from the children. Other events, and all events while
 * hotSpots is null, go to the normal FrameLayout dispatch.
 */
package com.lorsalor.explorer;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;


public class HotSpotFrameLayout extends FrameLayout {
    /**
     * Set on a down inside a hot spot and cleared on every up or cancel.
     */
    public HotSpot pressedSpot;
    public HotSpot[] hotSpots;
    /**
     * Must be set whenever a hot spot can be pressed, since a quick up calls it directly.
     */
    public OnClickListener clickListener;

    /** A child view whose hit rectangle takes quick taps before the other children */
    public static final class HotSpot {
        public final Object view;
        /**
         * Empty until the next layout, and Rect.contains is false for an empty rect, so a spot
         * cannot match before then.
         */
        public final Object rect = new Rect();

        public HotSpot(View view) {
            this.view = view;
        }
    }

    public HotSpotFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        if (null != hotSpots) {
            int action = ev.getAction();
            if (MotionEvent.ACTION_DOWN == action) {
                final int x = (int) ev.getX();
                final int y = (int) ev.getY();
                // Array order is priority: where rects overlap, the first spot wins.
                for (HotSpot spot : hotSpots) {
                    if (((Rect) spot.rect).contains(x, y)) {
                        pressedSpot = spot;
                        break;
                    }
                }
            } else if (MotionEvent.ACTION_UP == action) {
                // a short tap on a hot spot counts as a click on its view
                if (pressedSpot != null && ((ev.getEventTime() - ev.getDownTime()) < 150)) {
                    clickListener.onClick((View) pressedSpot.view);
                    pressedSpot = null;
                    return true;
                }
                pressedSpot = null;
            } else if (MotionEvent.ACTION_CANCEL == action) {
                pressedSpot = null;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        HotSpot[] spots = hotSpots;
        if (spots != null) {
            for (HotSpot spot : spots) {
                ((View) spot.view).getHitRect((Rect) spot.rect);
            }
        }
    }
}
