/*
 * Callback that passes a row's holder and a command code.
 */
package app.ui;

public interface ItemActionListener {
    void onItemAction(BaseClickableHolder holder, int command);
}
