/*
 * Callback that moves the item at a position by an offset.
 */
package app.ui;

public interface MoveListener {
    void move(int position, int offset);
}
