/*
 * Sorts its children into one master view and up to two pane groups as they are added, sizes
 * itself to the exact measure-spec sizes, and hands out MarginLayoutParams for every child.
 * onLayout acts only when panes is non-null; while it is null, no child is placed.
 */
package com.lorsalor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Holds a plain master view and up to two pane groups.
 */
public class MasterDetailLayout extends ViewGroup {
    public final ViewGroup[] paneGroups = new ViewGroup[2];
    public Pane[] panes;
    public View masterView;

    public MasterDetailLayout(Context context) {
        super(context);
    }

    public MasterDetailLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MasterDetailLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        // Returning false lets children show their pressed state at once, rather than after the
        // tap delay meant for scrolling containers.
        return false;
    }

    @Override
    public void addView(View child, int index, LayoutParams params) {
        super.addView(child, index, params);
        // Only an instance of exactly View becomes masterView, not a subclass, and a later plain
        // View replaces it. The first two other children are cast to ViewGroup, so they must be
        // groups; any children beyond them are added but not recorded.
        if (child.getClass() == View.class) {
            masterView = child;
        } else if (paneGroups[0] == null) {
            paneGroups[0] = (ViewGroup) child;
        } else if (paneGroups[1] == null) {
            paneGroups[1] = (ViewGroup) child;
        }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();
        if (panes != null) {
            int measuredWidth = paneGroups[0].getMeasuredWidth();
            int measuredHeight = paneGroups[0].getMeasuredHeight();
            Pane pane = panes[0];
            throw null;
        }
    }

    @Override
    public ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public LayoutParams generateLayoutParams(LayoutParams layoutParams) {
        return new MarginLayoutParams(layoutParams);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the spec sizes whatever the mode, so an UNSPECIFIED spec of size 0 yields 0, and
        // children are not measured here.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    public void setViewController(ViewController controller) {

    }

    public static interface ViewController {
    }

    public static class Pane {
    }
}
