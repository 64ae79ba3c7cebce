/*
 * Completion listener for the playlist dialog: errors go to its activity's reportError and dismiss
 * the dialog; completion posts a task built from the fragment onto the UI thread.
 */
package app.ui;

import app.batch.EmptyListener;

public final class StatusCallback extends EmptyListener {
	public final PlaylistDialogFragment host;

	public StatusCallback(PlaylistDialogFragment host) {
		this.host = host;
	}

	@Override
	public void logError(String message, Throwable exception) {
		PlaylistDialogFragment fragment = host;
		fragment.activity.reportError(message, exception);
		fragment.dismiss();
	}

	@Override
	public void onFinished() {
		PlaylistDialogFragment fragment = host;
		fragment.activity.runOnUiThread(new androidx.activity.d_2(20, fragment));
	}
}
