package app.ui;

import android.app.Dialog;

import com.lanmebex.nexususb.importer.R;

public class ScanDialogFragment extends androidx.fragment.app.DialogFragment {
    @Override
    public Dialog onCreateDialog() {
        // Builds a dialog with a search icon, a scan title, a scanning message and a cancel
        // button.
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());

        final d.i_2 params = (d.i_2) builder.Y;
        params.c = R.drawable.ic_search_white_24dp;
        builder.s(R.string.scan);
        params.g = params.a.getText(R.string.scanning);
        builder.q(android.R.string.cancel, new r2.g_2(1, this));
        final Dialog dialog = builder.i();
        return dialog;
    }
}
