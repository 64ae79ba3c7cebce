/*
 * Copies the touch position, progress and swipe edge of a platform back-gesture event into plain
 * final fields. Each value is read through the shared a_2 accessor, so callers can keep the values
 * without holding on to the platform event.
 */
package androidx.activity;

import android.window.BackEvent;

import app.util2.AppUtils;

public final class BackEventCompat {
    public final float touchX;
    public final float touchY;
    public final float progress;
    public final int swipeEdge;

    public BackEventCompat(BackEvent backEvent) {
        // The event goes through the not-null parameter check before any of its getters is called.
        AppUtils.checkParameterNotNull(backEvent, "backEvent");
        a_2 helper = a_2.a;
        float touchX2 = helper.d(backEvent);
        float touchY2 = helper.e(backEvent);
        float progress2 = helper.b(backEvent);
        int swipeEdge2 = helper.c(backEvent);
        this.touchX = touchX2;
        this.touchY = touchY2;
        this.progress = progress2;
        this.swipeEdge = swipeEdge2;
    }

    @Override
    public final String toString() {
        return "BackEventCompat{touchX=" + this.touchX + ", touchY=" + this.touchY + ", progress=" + this.progress + ", swipeEdge=" + this.swipeEdge + "}";
    }
}
