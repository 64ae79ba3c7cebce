/*
 * Shows a dialog once per tag, using the platform fragment manager or the AndroidX support one.
 * mode decides which manager is used and how target is cast, so the two must agree. If they don't,
 * show2 throws a ClassCastException. The two typed constructors set mode to match their argument,
 * and the general constructor leaves that to the caller.
 */
package ui.photo;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

/**
 * One-time task to show a DialogFragment if a tagged one doesn't already exist
 */
public final class FragmentDialogTask extends ActivityTask {
	/**
	 * 0 selects the platform DialogFragment path; any other value selects the AndroidX path.
	 */
	public int mode;
	public final Object target;

	public FragmentDialogTask(int mode, Object target, String tag) {
		super(tag);
		this.mode = mode;
		this.target = target;
	}

	public FragmentDialogTask(@NonNull DialogFragment dialogFragment, String tag) {
		super(tag);
		this.mode = 0;
		this.target = dialogFragment;
	}

	public FragmentDialogTask(@NonNull androidx.fragment.app.DialogFragment dialogFragment, String tag) {
		super(tag);
		this.mode = 1;
		this.target = dialogFragment;
	}

	@Override
	public final void show2(@NonNull Activity activity) {
		switch (mode) {
			case 0: {
				final FragmentManager fm = activity.getFragmentManager();
				// Checking the tag first means repeated calls show no second copy while one is
				// still attached.
				if (fm.findFragmentByTag(tag) == null) {
					((DialogFragment) target).show(fm, tag);
				}
			} break;
			default: {
				// The support manager exists only on a FragmentActivity, so any other Activity
				// fails here.
				if (!(activity instanceof FragmentActivity)) {
					throw new RuntimeException("Requires FragmentActivity");
				}
				final androidx.fragment.app.FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
				if (fm.findFragmentByTag(tag) == null) {
					((androidx.fragment.app.DialogFragment) target).show(fm, tag);
				}
			}
		}
	}
}
