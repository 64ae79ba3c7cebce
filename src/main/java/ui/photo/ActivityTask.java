/*
 * Abstract unit of work that show2 runs against an Activity, carrying a tag that subclasses may
 * use.
 */
package ui.photo;

import android.app.Activity;

import androidx.annotation.NonNull;

public abstract class ActivityTask {
	public final String tag;

	public ActivityTask(String tag) {
		this.tag = tag;
	}

	public abstract void show2(@NonNull Activity activity);
}
