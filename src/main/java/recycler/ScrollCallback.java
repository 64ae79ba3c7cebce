/*
 * Forwards each list scroll to the fast scroller so its thumbs track the visible position.
 */
package recycler;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ui.photo.FastScrollerDecor;

/** Moves the fast scroller's thumbs along with the list's scrolling. */
public final class ScrollCallback extends RecyclerView.OnScrollListener {
    public final FastScrollerDecor decor;

    public ScrollCallback(FastScrollerDecor decor, int kind) {
        this.decor = decor;
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        // Passes absolute offsets rather than the dx/dy deltas, so a missed or merged callback
        // cannot leave the thumbs drifting.
        decor.updateScrollPosition(recyclerView.computeHorizontalScrollOffset(),
                recyclerView.computeVerticalScrollOffset());
    }
}
