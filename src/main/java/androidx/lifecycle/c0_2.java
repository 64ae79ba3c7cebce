/*
 * Registers a lifecycle callback on one activity, first checking by name that neither the activity
 * nor the callback is null.
 */
package androidx.lifecycle;

import android.app.Activity;
import android.app.Application;

import app.util2.AppUtils;

public abstract class c0_2 {
    public static final void a(Activity activity, Application.ActivityLifecycleCallbacks callback) {
        AppUtils.checkParameterNotNull(activity, "activity");
        AppUtils.checkParameterNotNull(callback, "callback");
        activity.registerActivityLifecycleCallbacks(callback);
    }
}
