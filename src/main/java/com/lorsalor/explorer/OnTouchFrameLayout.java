package com.lorsalor.explorer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A FrameLayout that shows every touch dispatched to it to a listener first (the split-screen
 * panes use it to move the focus); the touch then goes on to the children as usual.
 */
public class OnTouchFrameLayout extends FrameLayout {
    public OnTouchListener dispatchTouchListener;

    public OnTouchFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDispatchTouchListener(OnTouchListener listener) {
        dispatchTouchListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (dispatchTouchListener != null && dispatchTouchListener.onTouch(this, event)) {
            return true;
        }
        return super.dispatchTouchEvent(event);
    }
}
