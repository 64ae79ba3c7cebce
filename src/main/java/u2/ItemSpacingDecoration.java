/*
 * Adds the same inset on all four sides of every list item.
 */
package u2;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts a small gap (2dp) around each item of a list.
 */
public final class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
    public final int spacing;

    public ItemSpacingDecoration(Context context) {
        // Converts 2dp to pixels and rounds: density 2.75 gives 5.5, rounded to 6.
        spacing = Math.round(2 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        // Neighbours each add their inset, so two items sit twice that apart.
        outRect.set(spacing, spacing, spacing, spacing);
    }
}
