/*
 * Keeps an ordered deque of back callbacks and decides who handles a back press. b walks the deque
 * from newest to oldest and hands the press to the first enabled callback's manager, or runs the
 * fallback Runnable when none is enabled. On API 33 and up, the constructor builds one platform
 * back callback. d recomputes whether any callback is enabled and calls c only when that answer
 * changes. c then registers or unregisters the platform callback on the dispatcher held in e, and
 * f records whether it is registered.
 */
package androidx.activity;

import android.os.Build;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.fragment.app.e0_2;
import androidx.fragment.app.l0_2;

import app.util2.AppUtils;

import collect.IndexedDeque;

import java.util.Collection;
import java.util.Iterator;
import java.util.ListIterator;

public final class OnBackPressedDispatcher {
    public e0_2 c;
    public final IndexedDeque b;
    public final Runnable a;
    public boolean g;
    public OnBackInvokedDispatcher e;
    public OnBackInvokedCallback d;
    public boolean f;

    public OnBackPressedDispatcher(Runnable fallback) {
        this.a = fallback;
        this.b = new IndexedDeque();
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 33) {
            // API 34 and up gets a callback built from four handlers, API 33 a single one; below
            // 33 d stays null, so c never touches the platform.
            this.d = sdk >= 34 ? x_2.a.a(new s_2(this, 0), new s_2(this, 1), new t_2(0, this), new t_2(1, this)) : v_2.a.a(new t_2(2, this));
        }
    }

    public final void a(androidx.lifecycle.s_2 owner, e0_2 onBackPressedCallback) {
        AppUtils.checkParameterNotNull(onBackPressedCallback, "onBackPressedCallback");
        androidx.lifecycle.u_2 lifecycle = owner.Q();
        // A lifecycle that is already DESTROYED adds nothing; otherwise the callback gets a
        // lifecycle-bound cancellable and d refreshes the enabled state before the callback's c
        // hook is set.
        if (lifecycle.k == androidx.lifecycle.n.DESTROYED) {
            return;
        }
        onBackPressedCallback.b.add(new OnBackPressedDispatcher$LifecycleOnBackPressedCancellable(this, lifecycle, onBackPressedCallback));
        d();
        onBackPressedCallback.c = new z_2(0, this);
    }

    public final void b() {
        Object candidate;
        IndexedDeque callbacks = this.b;
        // Starting the iterator at count and stepping with previous visits the newest callbacks
        // first, so the most recently added enabled callback wins.
        ListIterator listIterator = callbacks.listIterator(callbacks.count);
        while (true) {
            if (!listIterator.hasPrevious()) {
                candidate = null;
                break;
            }
            candidate = listIterator.previous();
            if (((e0_2) candidate).a) {
                break;
            }
        }
        e0_2 callback = (e0_2) candidate;
        this.c = null;
        if (callback != null) {
            l0_2 manager = callback.d;
            manager.y(true);
            // The manager's h flag picks between S() and g.b(); in either case the fallback is
            // skipped once a callback has taken the press.
            if (manager.h.a) {
                manager.S();
            } else {
                manager.g.b();
            }
            return;
        }
        Runnable fallback = this.a;
        if (fallback != null) {
            fallback.run();
        }
    }

    public final void c(boolean enabled) {
        OnBackInvokedDispatcher dispatcher = this.e;
        if (dispatcher != null) {
            OnBackInvokedCallback callback = this.d;
            if (callback != null) {
                // Registers at priority 0 only when f is false and unregisters only when f is
                // true, so repeated calls with the same value do nothing.
                if (enabled && !this.f) {
                    v_2.a.b(dispatcher, 0, callback);
                    this.f = true;
                    return;
                }
                if (enabled || !this.f) {
                    return;
                }
                v_2.a.c(dispatcher, callback);
                this.f = false;
            }
        }
    }

    public final void d() {
        boolean hasEnabled = false;
        boolean hadEnabled = this.g;
        IndexedDeque callbacks = this.b;
        if (!(callbacks instanceof Collection) || !callbacks.isEmpty()) {
            Iterator it = callbacks.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                } else if (((e0_2) it.next()).a) {
                    hasEnabled = true;
                    break;
                }
            }
        }
        this.g = hasEnabled;
        // g holds the answer from the previous call, so the platform registration changes only
        // when the answer flips, and only on API 33 and up.
        if (hasEnabled != hadEnabled && Build.VERSION.SDK_INT >= 33) {
            c(hasEnabled);
        }
    }
}
