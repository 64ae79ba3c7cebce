/*
 * Builds a scanning dialog with an icon, title and message, whose only button, Cancel, resets the
 * pending action in the UsbExplorerActivity's action view model.
 */
package app.ui;

import android.app.Dialog;

import com.lanmebex.nexususb.importer.R;

public class ScanDialogFragment extends androidx.fragment.app.DialogFragment {
    @Override
    public Dialog onCreateDialog(android.os.Bundle savedInstanceState) {
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());

        builder.setIcon(R.drawable.ic_search_white_24dp);
        builder.setTitle(R.string.scan);
        builder.setMessage(R.string.scanning);
        // Cancel drops the action being prepared.
        builder.setNegativeButton(android.R.string.cancel, (d, which) ->
                ((com.lorsalor.explorer.UsbExplorerActivity) requireActivity()).getActionViewModel().reset());
        // The dialog is only created here; the DialogFragment shows it.
        final Dialog dialog = builder.create();
        return dialog;
    }
}
