/*
 * Invokable that calls reportFullyDrawn on the stored o_2 and returns null.
 */
package androidx.activity;

import function.Invokable;

public final class e_2 implements Invokable {
    public final o_2 c;

    public e_2(androidx.fragment.app.v_2 c) {
        this.c = c;
    }

    @Override
    public final Object invoke() {
        this.c.reportFullyDrawn();
        return null;
    }
}
