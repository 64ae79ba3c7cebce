package app.ui;

import compat.CompatDialog;

public final class BackAwareDialog extends CompatDialog {
    public final ButtonDialogFragment owner;

    public BackAwareDialog(ButtonDialogFragment owner, androidx.fragment.app.v_2 context, int themeId) {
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
