/*
 * Row in a reorder list whose up and down buttons report a move of one step to the owning
 * adapter's listener.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import com.lanmebex.nexususb.importer.R;

public final class OrderViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder implements View.OnClickListener {
    public final TextView nameText;
    public final View upButton;
    public final View downButton;
    /**
     * Read at click time, so it must hold the row's current position whenever the holder is bound.
     */
    public int position;
    public final SortAdapter owner;

    public OrderViewHolder(final SortAdapter owner, final View itemView) {
        super(itemView);
        this.owner = owner;
        upButton = itemView.findViewById(R.id.up);
        downButton = itemView.findViewById(R.id.down);
        nameText = itemView.findViewById(R.id.text_primary);
        upButton.setOnClickListener(this);
        downButton.setOnClickListener(this);
    }

    @Override
    public final void onClick(final View v) {
        final SortAdapter owner = this.owner;
        final int position1 = this.position;
        final int direction;
        final int id = v.getId();
        // The up button gives an offset of +1 and any other view gives -1; pressing up on position
        // 2 calls move(2, 1).
        if (id == R.id.up) {
            direction = +1;
        } else {
            direction = -1;
        }
        owner.listener.move(position1, direction);
    }
}
