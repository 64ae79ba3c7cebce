/*
 * Watches one activity through the application's lifecycle callbacks and, after it is destroyed,
 * tries once to post work from a later pause. The constructor keeps the activity and its hash.
 * onActivityStarted and onActivityDestroyed act only for that same instance, and destroy also
 * drops the reference. onActivityPaused acts only if a destroy was seen, no start was seen and no
 * earlier attempt succeeded.
 */
package app.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public final class ActivityWatcher implements Application.ActivityLifecycleCallbacks {
    public Activity activity;
    /**
     * Kept apart from the reference because onActivityPaused compares against it after
     * onActivityDestroyed has set activity to null.
     */
    public final int activityHash;
    public boolean started;
    public boolean destroyed;
    public boolean cleaned;
    public Object retainedObject;

    public ActivityWatcher(final Activity activity) {
        this.started = false;
        this.destroyed = false;
        this.cleaned = false;
        this.activity = activity;
        this.activityHash = activity.hashCode();
    }

    @Override
    public final void onActivityCreated(final Activity activity, final Bundle savedInstanceState) {}

    @Override
    public final void onActivityDestroyed(final Activity activity) {
        if (this.activity != activity) {
            return;
        }
        this.activity = null;
        this.destroyed = true;
    }

    @Override
    public final void onActivityPaused(final Activity activity) {
        if (this.destroyed && !this.cleaned && !this.started) {
            final Object retained = this.retainedObject;
            boolean cleanedSuccessfully = false;
            try {
                final Object retainedActivity = ExFatStream.tokenField.get(activity);
                // Work is posted only when the paused activity's value read through tokenField is
                // the same object as retainedObject and its hash matches the one captured at
                // construction. Any exception is swallowed and leaves cleaned false, so a later
                // pause tries again.
                if (retainedActivity == retained && activity.hashCode() == this.activityHash) {
                    final Object message = ExFatStream.threadField.get(activity);
                    ExFatStream.handler.postAtFrontOfQueue(
                            new androidx.appcompat.widget.j_2(message, retainedActivity, 3));
                    cleanedSuccessfully = true;
                }
            } catch (final Throwable ignored) {}
            if (cleanedSuccessfully) {
                this.cleaned = true;
                this.retainedObject = null;
            }
        }
    }

    @Override
    public final void onActivityResumed(final Activity activity) {}

    @Override
    public final void onActivitySaveInstanceState(final Activity activity, final Bundle outState) {}

    @Override
    public final void onActivityStarted(final Activity activity) {
        if (this.activity != activity) {
            return;
        }
        this.started = true;
    }

    @Override
    public final void onActivityStopped(final Activity activity) {}
}
