/*
 * Dialog that offers each back press to its owning fragment's handleBack, and dismisses as usual
 * only when that call returns false.
 */
package app.ui;

import androidx.appcompat.app.AppCompatDialog;

public final class BackAwareDialog extends AppCompatDialog {
    public final ButtonDialogFragment owner;

    public BackAwareDialog(ButtonDialogFragment owner, android.content.Context context, int themeId) {
        super(context, themeId);
        this.owner = owner;
    }

    @Override
    public final void onBackPressed() {
        if (!owner.handleBack()) {
            super.onBackPressed();
        }
    }
}
