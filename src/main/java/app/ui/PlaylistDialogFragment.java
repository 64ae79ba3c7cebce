/*
 * Shows a dialog listing playlists for the current action. When the action has a file system, that
 * file system's playlist loader is given this fragment's status callback, and list clicks go to a
 * DialogClickListener with code 1. Dismissing the dialog detaches the callback, and cancelling it
 * resets the action.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import app.batch.ActionViewModel;
import app.batch.ObservableListViewModel;
import app.batch.PlaylistLoader2;
import com.lorsalor.explorer.UsbExplorerActivity;
import com.lorsalor.fs.IFileSystem;
import com.lanmebex.nexususb.importer.R;

public class PlaylistDialogFragment extends androidx.fragment.app.DialogFragment
{
	public UsbExplorerActivity activity;
	public ActionViewModel controller;
	public ArrayAdapter playlistAdapter;
	public PlaylistLoader2 playlistLoader;
	public final StatusCallback playlistListener = new StatusCallback(this);

	@Override
	public final Dialog onCreateDialog(android.os.Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(R.drawable.ic_library_music_white_24dp);
        builder.setTitle(R.string.playlists);
		activity = (UsbExplorerActivity) getActivity();
		controller = activity.getActionViewModel();
		IFileSystem fileSystem = controller.fileSystem;
		if (fileSystem != null)
		{
			playlistLoader = activity.getPlayListsViewModel(fileSystem);
			// Without a file system, the dialog has only its icon and title, and both the adapter
			// and the loader stay null.
			builder.setAdapter(playlistAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1),
			                   new DialogClickListener(this, 1));
			// Automatic notification is off, so code that adds items must call
			// notifyDataSetChanged for the list to show them.
			playlistAdapter.setNotifyOnChange(false);
			playlistLoader.setListener(playlistListener);
		}
		AlertDialog dialog = builder.create();
		return dialog;
	}

	@Override
	public final void onCancel(DialogInterface f)
	{
		controller.reset();
	}

	@Override
	public final void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		ObservableListViewModel playlistLoader = this.playlistLoader;
		if (playlistLoader != null)
		{
			// Clearing the listener stops the loader from calling into this dismissed dialog.
			playlistLoader.setListener(null);
		}
	}
}
