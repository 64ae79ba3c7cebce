/*
 * Drives the fragment's SortedItemAdapter from ItemTouchHelper gestures, changing its items list
 * in place and then notifying the adapter, so the rows on screen and the list that is saved later
 * stay in step.
 */
package app.ui;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;

/**
 * Lets the user reorder the entries of the edited playlist by dragging them, and remove one by
 * swiping it away. The new order is saved by PlayListEditFragment's positive button.
 */
public final class PlaylistTouchCallback extends ItemTouchHelper.SimpleCallback {
    public final PlayListEditFragment fragment;

    public PlaylistTouchCallback(PlayListEditFragment fragment) {
        // Drags are allowed up and down, and swipes toward either side.
        super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
        this.fragment = fragment;
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder from,
                          @NonNull RecyclerView.ViewHolder to) {
        final int fromPosition = from.getBindingAdapterPosition();
        final int toPosition = to.getBindingAdapterPosition();
        // A holder that is no longer bound reports a negative position, so the move is refused.
        if (fromPosition < 0 || toPosition < 0) {
            return false;
        }
        final SortedItemAdapter adapter = fragment.adapter;
        // The two rows trade places in the data before the adapter is told.
        Collections.swap(adapter.items, fromPosition, toPosition);
        adapter.notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        final int position = viewHolder.getBindingAdapterPosition();
        if (position >= 0) {
            final SortedItemAdapter adapter = fragment.adapter;
            adapter.remove(adapter.getItem(position));
        }
    }
}
