/*
 * Asks the user to accept terms before writing is enabled. The dialog shows the HTML-formatted
 * terms with yes and no buttons. Yes stores true and no stores false for both enableWriteTerms and
 * enableWrite in the default shared preferences. Cancelling the dialog writes nothing.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Html;
import android.text.Spanned;

import androidx.fragment.app.DialogFragment;

import com.lanmebex.nexususb.importer.R;
import androidx.preference.PreferenceManager;

public class WriteTermsDialog extends DialogFragment
        implements DialogInterface.OnClickListener {

    @Override
    public Dialog onCreateDialog(android.os.Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        int icon;
        icon = android.R.drawable.ic_dialog_alert;

        // fromHtml without flags is deprecated on newer API levels, hence the suppression.
        @SuppressWarnings("deprecation")
        Spanned spanned = Html.fromHtml(getResources().getString(R.string.writeTerms));
        builder.setCancelable(true)
                .setIcon(icon)
                .setTitle(R.string.prefEnableWrite)
                .setMessage(spanned)
                .setPositiveButton(android.R.string.yes, this)
                .setNegativeButton(android.R.string.no, this);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Any other button value leaves the preferences unchanged.
        switch (which) {
            case Dialog.BUTTON_POSITIVE:
                // apply commits both keys in one edit and writes to disk asynchronously, so
                // onClick returns without waiting.
                PreferenceManager.getDefaultSharedPreferences(getContext())
                        .edit()
                        .putBoolean("enableWriteTerms", true)
                        .putBoolean("enableWrite", true)
                        .apply();
                break;
            case Dialog.BUTTON_NEGATIVE:
                PreferenceManager.getDefaultSharedPreferences(getContext())
                        .edit()
                        .putBoolean("enableWriteTerms", false)
                        .putBoolean("enableWrite", false)
                        .apply();
                break;
        }
    }
}
