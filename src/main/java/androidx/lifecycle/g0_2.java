/*
 * Single shared owner Y0 that holds a u_2 returned by Q() and counts started activities (c, raised
 * by d0_2 and j0_2) and resumed ones (X, raised by a()). Y and Z start true, so the first resume
 * and first start each emit their event exactly once. On a later first resume a() cancels the
 * pending W0 task on handler U0.
 */
package androidx.lifecycle;

import android.os.Handler;

import app.util2.AppUtils;

public final class g0_2 implements s_2 {
    public static final g0_2 Y0 = new g0_2();
    public Handler U0;
    public int X;
    public int c;
    public boolean Y = true;
    public boolean Z = true;
    public final u_2 V0 = new u_2(this);
    public final androidx.activity.d_2 W0 = new androidx.activity.d_2(6, this);
    public final f0_2 X0 = new f0_2(this);

    @Override
    public final u_2 Q() {
        return this.V0;
    }

    public final void a() {
        int i = this.X + 1;
        this.X = i;
        if (i == 1) {
            if (this.Y) {
                this.V0.j1(m_2.ON_RESUME);
                this.Y = false;
                return;
            }
            // Reached only after Y was cleared, so U0 must already hold a handler; checkNotNull
            // fails on null.
            Handler handler = this.U0;
            AppUtils.checkNotNull(handler);
            handler.removeCallbacks(this.W0);
        }
    }
}
