/*
 * Activity lifecycle callback tied to one g0_2 owner that feeds the owner's process-wide counters.
 * After any activity resumes it calls the owner's a(), which counts resumes. After one starts it
 * raises the owner's started count c, and emits ON_START only on the step from zero to one while Z
 * is still set.
 */
package androidx.lifecycle;

import android.app.Activity;

import app.util2.AppUtils;

public final class d0_2 extends g_2 {
    final g0_2 this$0;

    public d0_2(g0_2 owner) {
        this.this$0 = owner;
    }

    @Override
    public void onActivityPostResumed(Activity activity) {
        AppUtils.checkParameterNotNull(activity, "activity");
        this.this$0.a();
    }

    @Override
    public void onActivityPostStarted(Activity activity) {
        AppUtils.checkParameterNotNull(activity, "activity");
        g0_2 owner = this.this$0;
        int i = owner.c + 1;
        owner.c = i;
        // Clearing Z means a later return to a count of one does not emit ON_START again while Z
        // stays false.
        if (i == 1 && owner.Z) {
            owner.V0.j1(m_2.ON_START);
            owner.Z = false;
        }
    }
}
