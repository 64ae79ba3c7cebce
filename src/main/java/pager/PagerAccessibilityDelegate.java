/*
 * A PageSnapper tied to a ViewPager2 that offers no item view while the pager's scroll tracker
 * reports a drag, and otherwise uses the superclass's choice.
 */
package pager;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import recycler.ItemLayout;
import recycler.PageSnapper;

public final class PagerAccessibilityDelegate extends PageSnapper {
    public final ViewPager2 pager;

    public PagerAccessibilityDelegate(ViewPager2 pager) {
        this.pager = pager;
    }

    // No snap target while a drag is in progress.
    @Override
    public final View getItemView(ItemLayout layout) {
        if (((ScrollTracker) this.pager.g1.scrollTracker).dragging) {
            return null;
        }
        return super.getItemView(layout);
    }
}
