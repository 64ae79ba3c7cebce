/*
 * AlertDialog fragment whose title, message and optional icon travel in its arguments Bundle, so
 * onCreateDialog can rebuild the dialog from them.
 */
package ui.photo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class MessageDialogFragment extends DialogFragment {
	public static MessageDialogFragment newInstance(int iconId, String title, String message) {
		final Bundle args = new Bundle(3);
		args.putString("title", title);
		args.putString("message", message);
		// Integer.MIN_VALUE means no icon; the key is then left out, and onCreateDialog tests for
		// it with containsKey.
		if (iconId != Integer.MIN_VALUE) {
			args.putInt("iconId", iconId);
		}
		final MessageDialogFragment fragment = new MessageDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		final Context context = getActivity();
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		final Bundle args = getArguments();
		
		builder.setTitle(args.getString("title"));
		builder.setMessage(args.getString("message"));
		if (args.containsKey("iconId")) {
			builder.setIcon(args.getInt("iconId"));
		}
		// A null listener leaves OK to simply dismiss the dialog.
		builder.setPositiveButton(android.R.string.ok, null);
		return builder.create();
	}
}
