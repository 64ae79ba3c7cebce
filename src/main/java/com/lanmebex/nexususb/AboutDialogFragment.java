/*
 * Builds an info dialog from the title and message in its arguments, with an OK button that only
 * dismisses it.
 */
package com.lanmebex.nexususb;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

/** The About box: the "title" and the linked "message" of its arguments. */
public class AboutDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(args.getString("title"))
                .setMessage(args.getCharSequence("message"))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The message view exists once the dialog is shown, so its links are made clickable here
        // rather than in onCreateDialog; LinkMovementMethod makes taps on link spans open them.
        final TextView message = getDialog().findViewById(android.R.id.message);
        if (message != null) {
            message.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
