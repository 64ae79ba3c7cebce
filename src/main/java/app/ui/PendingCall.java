package app.ui;

import app.batch.Reloadable;

/**
 * A {@link Reloadable} that resets and refreshes the controller
 * passed to it.
 */
public final class PendingCall implements Reloadable {

    public final control.Controller target;
    public final Boolean flag;
    public final CharSequence label;

    public PendingCall(control.Controller target, Boolean flag, CharSequence label) {
        this.target = target;
        this.flag = flag;
        this.label = label;
    }

    @Override
    public final void reload() {
        // Reset runs before refresh. A target that is not a DefaultController makes the cast throw
        // ClassCastException.
        control.Controller target = this.target;
        ((control.DefaultController)target).reset();
        ((control.DefaultController)target).refresh();
    }
}
