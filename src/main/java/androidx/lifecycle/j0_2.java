/*
 * Platform fragment that mirrors its host activity's lifecycle. Each callback first calls super,
 * then passes the matching m_2 event to LifecycleDispatcher through a(). onStart and onResume also
 * raise the counters of the g0_2 owner reached through the optional listener c, and onDestroy
 * drops that listener.
 */
package androidx.lifecycle;

import android.app.Activity;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;

import dispatch.LifecycleDispatcher;
import app.util2.AppUtils;

public final class j0_2 extends Fragment {
    public static final int X = 0;
    public f0_2 c;

    public final void a(m_2 event) {
        // From API 29 on this fragment dispatches nothing itself.
        if (Build.VERSION.SDK_INT < 29) {
            Activity activity = getActivity();
            AppUtils.checkExpressionNotNull(activity, "activity");
            LifecycleDispatcher.dispatch(activity, event);
        }
    }

    @Override
    public final void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        a(m_2.ON_CREATE);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        a(m_2.ON_DESTROY);
        // Clearing the listener keeps a destroyed fragment from raising the owner's counters
        // again.
        this.c = null;
    }

    @Override
    public final void onPause() {
        super.onPause();
        a(m_2.ON_PAUSE);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The listener's field a is the g0_2 owner, whose a() counts this resume.
        f0_2 listener = this.c;
        if (listener != null) {
            listener.a.a();
        }
        a(m_2.ON_RESUME);
    }

    @Override
    public final void onStart() {
        super.onStart();
        f0_2 listener = this.c;
        // Same start counting as d0_2.onActivityPostStarted, inlined: ON_START fires only on the
        // step from zero to one started while Z is set.
        if (listener != null) {
            g0_2 owner = listener.a;
            int i = owner.c + 1;
            owner.c = i;
            if (i == 1 && owner.Z) {
                owner.V0.j1(m_2.ON_START);
                owner.Z = false;
            }
        }
        a(m_2.ON_START);
    }

    @Override
    public final void onStop() {
        super.onStop();
        a(m_2.ON_STOP);
    }
}
