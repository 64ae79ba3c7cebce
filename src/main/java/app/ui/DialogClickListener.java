/*
 * Dispatches dialog clicks by an action code fixed at construction. Code 0 reads a playlist name
 * and, when a transfer is pending, starts a playlist scan for a file of that name at the volume
 * root. Code 1 either opens the new-playlist dialog or scans the chosen existing playlist. Any
 * other code opens the system storage settings.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.lorsalor.explorer.UsbExplorerActivity;

import app.batch.ActionViewModel;
import app.batch.PlaylistLoader;
import storage.file.FileNode;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final androidx.fragment.app.DialogFragment fragment;
    public final int action;

    public DialogClickListener(androidx.fragment.app.DialogFragment dialog, int which) {
        action = which;
        fragment = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The action code decides which fragment type the field is cast to, so the code must match
        // the dialog that created this listener or the cast throws ClassCastException.
        switch (action) {
            case 0:
                NewPlaylistDialogFragment picker = (NewPlaylistDialogFragment) fragment;
                UsbExplorerActivity explorer = (UsbExplorerActivity) picker.getActivity();
                ActionViewModel model = explorer.getActionViewModel();
                String name = picker.nameInput.getText().toString();
                // The name is used only for the playlist action, with ".m3u" appended, so "Road"
                // becomes "Road.m3u".
                // The new playlist file goes into the root of the selection's volume.
                if (model.pendingAction.intValue() == ActionViewModel.TRANSFER_CODE) {
                    // A null name yields a null file name rather than the string "null.m3u".
                    String fileName = name == null ? null : name.concat(".m3u");
                    try {
                        model.scanPlaylists(new PlaylistLoader(explorer.getApplication(), model.fileSystem,
                                model.fileSystem.getRoot().getChild(fileName)));
                    } catch (java.io.IOException e) {
                        // A failed child lookup or loader setup is logged under the intended file
                        // name instead of propagating out of the click.
                        model.logError(fileName, e);
                    }
                }
                break;
            case 1:
                PlaylistDialogFragment playlist = (PlaylistDialogFragment) fragment;
                // which is the clicked list position; a String entry is the new-playlist row, a
                // FileLabel is an existing playlist, and any other entry is ignored.
                Object item = playlist.playlistAdapter.getItem(which);
                if (item instanceof String) {
                    NewPlaylistDialogFragment newDialog = new NewPlaylistDialogFragment();
                    playlist.activity.showFragment(newDialog, "newPlayList");
                } else if (item instanceof FileLabel) {
                    FileNode playlistFile = ((FileLabel) item).file;
                    playlist.controller.scanPlaylists(new PlaylistLoader(playlist.activity.getApplication(),
                            playlist.controller.fileSystem, playlistFile));
                }
                break;
            default:
                final UnmountDialogFragment unmount = (UnmountDialogFragment) fragment;
                final Context activity = (MainActivity) unmount.requireActivity();
                // The memory card settings screen is tried first; on any failure the internal
                // storage screen is tried, and if that is also missing the click does nothing.
                try {
                    activity.startActivity(new Intent("android.settings.MEMORY_CARD_SETTINGS"));
                } catch (Exception e) {
                    try {
                        activity.startActivity(new Intent("android.settings.INTERNAL_STORAGE_SETTINGS"));
                    } catch (ActivityNotFoundException ignored) {
                    }
                }
        }
    }
}
