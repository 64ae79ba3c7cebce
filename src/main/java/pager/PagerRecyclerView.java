/*
 * A RecyclerView owned by a ViewPager2 that adds the pager's details to accessibility events and
 * gates touch handling on the pager's k1 flag.
 */
package pager;

import android.content.Context;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityEvent;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

public final class PagerRecyclerView extends RecyclerView {
    public final ViewPager2 pager;

    public PagerRecyclerView(ViewPager2 pager, Context context) {
        super(context, null);
        this.pager = pager;
    }

    @Override
    public final CharSequence getAccessibilityClassName() {
        // getClass on m1 throws NullPointerException if m1 is null; the class name itself comes
        // from the superclass.
        this.pager.m1.getClass();
        return super.getAccessibilityClassName();
    }

    @Override
    public final void onInitializeAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
        super.onInitializeAccessibilityEvent(accessibilityEvent);
        ViewPager2 pager = this.pager;
        // Both indices are set to the same W0 value before m1 adds its part to the event.
        accessibilityEvent.setFromIndex(pager.W0);
        accessibilityEvent.setToIndex(pager.W0);
        pager.m1.initializeEvent(accessibilityEvent);
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        // When k1 is false, && short-circuits, so both touch methods report the event as unhandled
        // and the superclass never sees it.
        return this.pager.k1 && super.onInterceptTouchEvent(motionEvent);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        return this.pager.k1 && super.onTouchEvent(motionEvent);
    }
}
