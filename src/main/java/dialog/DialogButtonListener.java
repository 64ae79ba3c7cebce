package dialog;

import android.app.DialogFragment;
import android.content.DialogInterface;

/**
 * Button listener of the framework dialogs; kind selects the dialog. Kind 2 (FileOpenErrorDialog):
 * OK closes the dialog.
 */
public final class DialogButtonListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final DialogFragment fragment;

    public DialogButtonListener(int kind, DialogFragment fragment) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.dismiss();
    }
}
