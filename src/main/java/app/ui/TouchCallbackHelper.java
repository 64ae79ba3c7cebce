/*
 * Drag helpers for a reorderable list owned by PlayListEditFragment. onChildDraw moves the dragged
 * row by the given offsets. When the drag becomes active, it lifts the row one unit above the
 * highest other child and stores the old elevation in a view tag. clearView restores that
 * elevation and resets the translation. interpolateOutOfBoundsScroll computes the per-frame
 * auto-scroll while an item is dragged past the list edge.
 */
package app.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import anim.DragInterpolator;
import com.lanmebex.nexususb.importer.R;
import recycler.ItemViewHolder;
import viewcompat.ElevationCompat;

public final class TouchCallbackHelper {
    public static final DragInterpolator scrollInterpolator = new DragInterpolator(1);

    public static final DragInterpolator swipeInterpolator = new DragInterpolator(2);

    public final PlayListEditFragment callback;

    /**
     * Cached pixel size of the per-frame scroll limit; it stays -1 until first read from
     * resources.
     */
    public int maxScrollPerFrame;

    public TouchCallbackHelper(PlayListEditFragment fragment) {
        callback = fragment;
        maxScrollPerFrame = -1;
    }

    public static void clearView(ItemViewHolder viewHolder) {
        final View view = viewHolder.itemView;
        // Only a Float tag is restored, so a view that was never lifted keeps its elevation. The
        // tag is cleared either way, so the next drag records a fresh value.
        final Object origElevation = view.getTag(R.id.item_touch_helper_previous_elevation);
        if (origElevation instanceof Float) {
            ElevationCompat.setElevation(view, (Float) origElevation);
        }
        view.setTag(R.id.item_touch_helper_previous_elevation, null);
        view.setTranslationX(0f);
        view.setTranslationY(0f);
    }

    public static void onChildDraw(RecyclerView recyclerView,
                                   ItemViewHolder viewHolder, float dX, float dY,
                                   boolean isCurrentlyActive) {
        View view = viewHolder.itemView;
        if (isCurrentlyActive) {
            Object originalElevation = view.getTag(
                    R.id.item_touch_helper_previous_elevation);
            // The tag is set once per drag, so later frames skip the scan and keep the elevation
            // saved on the first frame.
            if (originalElevation == null) {
                originalElevation = ElevationCompat.getElevation(view);
                // Raise the dragged item above every other child
                final int childCount = recyclerView.getChildCount();
                float max = 0;
                for (int i = 0; i < childCount; i++) {
                    final View child = recyclerView.getChildAt(i);
                    if (child == view) {
                        continue;
                    }
                    final float elevation = ElevationCompat.getElevation(child);
                    if (elevation > max) {
                        max = elevation;
                    }
                }
                // Example: if the other children have elevations 0, 2 and 4, the dragged view gets
                // 5.
                float newElevation = 1f + max;
                ElevationCompat.setElevation(view, newElevation);
                view.setTag(R.id.item_touch_helper_previous_elevation, originalElevation);
            }
        }
        view.setTranslationX(dX);
        view.setTranslationY(dY);
    }

    /**
     * Turns the distance dragged out of bounds into a per-frame scroll amount,
     * easing it in over the first two seconds of scrolling.
     */
    public int interpolateOutOfBoundsScroll(RecyclerView recyclerView,
                                            int viewSize,
                                            int viewSizeOutOfBounds,
                                            long msSinceStartScroll) {
        if (maxScrollPerFrame == -1) {
            maxScrollPerFrame =
                    recyclerView.getResources().getDimensionPixelSize(
                            R.dimen.item_touch_helper_max_drag_scroll_per_frame);
        }
        final int maxScroll = maxScrollPerFrame;
        final int absOutOfBounds = Math.abs(viewSizeOutOfBounds);
        final int direction = (int) Math.signum(viewSizeOutOfBounds);
        // might be negative if other direction
        float outOfBoundsRatio = Math.min(1f, 1f * absOutOfBounds / viewSize);
        final int dragScroll = (int) (direction * maxScroll *
                swipeInterpolator.getInterpolation(outOfBoundsRatio));
        final float timeRatio;
        // After 2000 ms the time ratio stays 1; at 500 ms it is 0.25 before scrollInterpolator
        // shapes it.
        if (msSinceStartScroll > 2000) {
            timeRatio = 1f;
        } else {
            timeRatio = (float) msSinceStartScroll / 2000f;
        }
        final int cappedScroll = (int) (dragScroll
                * scrollInterpolator.getInterpolation(timeRatio));
        // A result truncated to 0 becomes 1 or -1 in the direction of the overflow, so the list
        // still moves at least one pixel.
        if (cappedScroll == 0) {
            return viewSizeOutOfBounds > 0 ? 1 : -1;
        }
        return cappedScroll;
    }
}
