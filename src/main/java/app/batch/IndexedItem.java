/*
 * A BatchingSink that also records a fixed integer index given with its destination listener.
 */
package app.batch;

import app.ui.ListUpdateHandler;

public final class IndexedItem extends BatchingSink {
    public final int index;

    public IndexedItem(ListUpdateHandler destinationListener, int i) {
        super(destinationListener);
        this.index = i;
    }
}
