package app.ui;

import app.batch.ActionViewModel;
import com.lorsalor.explorer.UsbExplorerActivity;
import util.tasks.ComputableTask;
import util.tasks.TaskCallback;

import java.util.List;
import java.util.concurrent.CancellationException;

public final class UriRetrievalCallback implements TaskCallback {

	public final UsbExplorerActivity activity;
	public final ActionViewModel controller;

	public UriRetrievalCallback(UsbExplorerActivity activity, ActionViewModel controller) {
		this.activity = activity;
		this.controller = controller;
	}

	@Override
	public final void onTaskDone(ComputableTask task) {
		// The task ends on a pool thread; the result is handled on the UI thread, as the app's
		// other task callbacks do, since an error is shown in views.
		this.activity.runOnUiThread(() -> {
			ActionViewModel controller = this.controller;
			UsbExplorerActivity activity = this.activity;
			try {
				Exception error = task.exception;
				if (error != null) {
					// Rethrows the task error so a cancellation and other failures reach the catch
					// blocks below.
					throw error;
				}
				List list = (List) task.result;
				// The result must be a List. It starts action 0 with a selection tied to the activity.
				controller.beginAction(0, new FileSelection(activity, list));
			} catch (CancellationException e) {
				// a cancelled retrieval is ignored
			} catch (Exception e) {
				activity.reportError("Retrieve Uris Failed", e);
			}
		});
	}
}
