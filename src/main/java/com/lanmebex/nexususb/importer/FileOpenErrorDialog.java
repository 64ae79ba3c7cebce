package com.lanmebex.nexususb.importer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import dialog.DialogButtonListener;

/**
 * Tells the user that a file can not be opened.
 */
public final class FileOpenErrorDialog extends DialogFragment {

	/**
	 * Used only by the positive button; cancel has no listener and just dismisses.
	 */
	public final DialogButtonListener buttonListener = new DialogButtonListener(2, this);

	public static final int DEFAULT_CODE;

	static {
		DEFAULT_CODE = 0;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The fragment must be given an arguments Bundle holding "fileName", which is shown as the
		// title.
		final Bundle args = getArguments();
		final String fileName = args.getString("fileName");

		// Because the dialog is cancelable, back dismisses it without calling buttonListener.
		builder.setCancelable(true).setIcon(android.R.drawable.ic_dialog_alert).setTitle(fileName)
		.setMessage(R.string.canNotOpen).setPositiveButton(android.R.string.ok, buttonListener)
		.setNegativeButton(android.R.string.cancel, null);

		// Create the AlertDialog object and return it
		return builder.create();
	}
}
