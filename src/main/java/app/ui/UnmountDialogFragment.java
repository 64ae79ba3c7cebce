/*
 * Info dialog telling the user to unmount in settings. OK hands this fragment and code 2 to a
 * click listener, and Cancel only closes the dialog.
 */
package app.ui;

import android.app.Dialog;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.lanmebex.nexususb.importer.R;

public class UnmountDialogFragment extends DialogFragment {
    public static final int NONE = 0;

    @Override
    public final Dialog onCreateDialog(android.os.Bundle savedInstanceState) {
        final FragmentActivity context = requireActivity();
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(R.string.unmount);
        builder.setMessage(R.string.unmountInSettings);
        builder.setPositiveButton(android.R.string.ok, new DialogClickListener(this, 2));
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }
}
