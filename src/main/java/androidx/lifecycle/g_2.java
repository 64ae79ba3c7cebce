/*
 * Base activity lifecycle callback that does nothing but reject null arguments by name, so a
 * subclass such as d0_2 overrides only the events it needs and inherits silent handling of the
 * rest.
 */
package androidx.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import app.util2.AppUtils;

/**
 * The pre- and post- event hooks are not declared here and fall back to the interface's default
 * no-op methods, which is why d0_2 can override onActivityPostStarted and onActivityPostResumed.
 */
public abstract class g_2 implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        AppUtils.checkParameterNotNull(activity, "activity");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        AppUtils.checkParameterNotNull(activity, "activity");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        AppUtils.checkParameterNotNull(activity, "activity");
    }

    @Override
    public void onActivityResumed(Activity activity) {
        AppUtils.checkParameterNotNull(activity, "activity");
    }

    /**
     * Both arguments are required here, whereas onActivityCreated leaves savedInstanceState
     * unchecked because it may be null.
     */
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        AppUtils.checkParameterNotNull(activity, "activity");
        AppUtils.checkParameterNotNull(outState, "outState");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        AppUtils.checkParameterNotNull(activity, "activity");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        AppUtils.checkParameterNotNull(activity, "activity");
    }
}
