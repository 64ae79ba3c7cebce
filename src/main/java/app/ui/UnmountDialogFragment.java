package app.ui;

import android.app.Dialog;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.lanmebex.nexususb.importer.R;

/**
 * Confirms unmounting.
 */
public class UnmountDialogFragment extends DialogFragment {
    public static final int NONE = 0;

    @Override
    public final Dialog onCreateDialog() {
        final FragmentActivity context = requireActivity();
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        ((d.i_2) builder.Y).c = android.R.drawable.ic_dialog_info;
        builder.s(R.string.unmount);
        final d.i_2 params = (d.i_2) builder.Y;
        params.g = params.a.getText(R.string.unmountInSettings);
        // OK reaches DialogClickListener with code 2. Cancel has no listener and only dismisses.
        builder.r(android.R.string.ok, new DialogClickListener(this, 2));
        builder.q(android.R.string.cancel, null);
        return builder.i();
    }
}
