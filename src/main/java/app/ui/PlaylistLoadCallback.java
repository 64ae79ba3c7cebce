package app.ui;

import app.batch.ScanControl;

/**
 * Restores the playlist listeners and closes the dialog when the operation completes
 */
public final class PlaylistLoadCallback implements ScanControl {
    public final PlayListEditFragment owner;
    public final ButtonDialogFragment dialog;

    public PlaylistLoadCallback(PlayListEditFragment owner, ButtonDialogFragment dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public final void resume() {
        PlayListEditFragment fragment1 = owner;
        fragment1.playListViewModel.setListener(null);
        final androidx.fragment.app.FragmentActivity activity = (androidx.appcompat.app.AppCompatActivity) fragment1.getActivity();
        // The dialog is dismissed even when the activity is gone. It goes first, so that the
        // editor's onPause, which detaches the shared playlist, comes before the list's listener.
        dialog.dismiss();
        if (activity != null) {
            activity.getSupportFragmentManager().executePendingTransactions();
            final AudioFragment fragment = (AudioFragment) activity.getSupportFragmentManager().findFragmentByTag("audio");
            if (fragment != null) {
                fragment.playlist.setListener(fragment.selectionCallback);
            }
        }
    }

    @Override
    public final void pause() {
    }

    @Override
    public final void logError(String message, Throwable exception) {
        owner.logError(message, exception);
    }
}
