/*
 * A RecyclerView holder that reports clicks on its whole item view to an ItemActionListener,
 * passing itself and its current adapter position; subclasses supply bind.
 */
package app.ui;

import android.view.View;

public abstract class BaseClickableHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder implements View.OnClickListener {
    public ItemActionListener listener;
    
    public abstract void bind(final Object o);
    
    void unbind() {
    }
    
    /**
     * A null listener also removes the view's click handler, so onClick is not reached without a
     * listener.
     */
    public final void setItemListener(final BaseRecyclerFragment inListener) {
        View view = this.itemView;
        if (inListener == null) {
            view.setOnClickListener(null);
        }
        else {
            view.setOnClickListener(this);
        }
        this.listener = inListener;
    }
    
    @Override
    public void onClick(final View view) {
        int adapterPosition;
        // -1 is RecyclerView.NO_POSITION, returned while the item is being removed or not yet laid
        // out, so such clicks are dropped.
        if ((adapterPosition = this.getBindingAdapterPosition()) != -1) {
            this.listener.onItemAction(this, adapterPosition);
        }
    }

    protected BaseClickableHolder(final View view) {
        super(view);
    }
}
