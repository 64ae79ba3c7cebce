/*
 * Executor that runs a submitted task from the window's draw callback. onDraw runs the pending
 * task once, then checks the activity's fully-drawn reporter. When that reporter is done, or when
 * no task is pending and 10 seconds have passed, Y is cleared and this object is posted so run()
 * removes the draw listener.
 */
package androidx.activity;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.concurrent.Executor;

// Runs a submitted task on the next draw and stops listening once drawing is reported or the deadline passes.
public final class n implements Executor, ViewTreeObserver.OnDrawListener, Runnable {
    public final o_2 Z;
    /**
     * The deadline, set 10000 ms after construction in uptime milliseconds.
     */
    public final long c;
    public boolean Y;
    /**
     * The pending task; a later execute replaces one that has not run yet.
     */
    public Runnable X;

    public n(androidx.fragment.app.v_2 activity) {
        this.Z = activity;
        this.c = SystemClock.uptimeMillis() + 10000;
        this.Y = false;
    }

    public final void execute(Runnable runnable) {
        this.X = runnable;
        View decorView = this.Z.getWindow().getDecorView();
        if (this.Y) {
            // invalidate() may only be called on the main thread; other threads use
            // postInvalidate().
            if (Looper.myLooper() == Looper.getMainLooper()) {
                decorView.invalidate();
                return;
            } else {
                decorView.postInvalidate();
                return;
            }
        }
        decorView.postOnAnimation(new d_2(1, this));
    }

    public final void onDraw() {
        boolean isFullyDrawnReported;
        Runnable runnable = this.X;
        if (runnable != null) {
            runnable.run();
            this.X = null;
            r_2 fullyDrawnReporter = this.Z.Y0;
            // The reported flag is read under the reporter's lock.
            synchronized (fullyDrawnReporter.f) {
                isFullyDrawnReported = fullyDrawnReporter.b;
            }
            if (isFullyDrawnReported) {
                this.Y = false;
                // Removal is posted because an OnDrawListener cannot be removed while draw
                // listeners are being dispatched.
                this.Z.getWindow().getDecorView().post(this);
                return;
            }
            return;
        }
        if (SystemClock.uptimeMillis() > this.c) {
            this.Y = false;
            this.Z.getWindow().getDecorView().post(this);
        }
    }

    public final void run() {
        this.Z.getWindow().getDecorView().getViewTreeObserver().removeOnDrawListener(this);
    }
}
