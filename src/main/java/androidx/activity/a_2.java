/*
 * Stateless BackEvent accessor, shared through the single instance a. a builds a new event from
 * four values. b through e each pass the event through the not-null check and return one getter,
 * and BackEventCompat uses them to copy an event's fields.
 */
package androidx.activity;

import android.window.BackEvent;

import app.util2.AppUtils;

public final class a_2 {
    public static final a_2 a = new a_2();

    public final BackEvent a(float touchX, float touchY, float progress, int swipeEdge) {
        return new BackEvent(touchX, touchY, progress, swipeEdge);
    }

    public final float b(BackEvent backEvent) {
        AppUtils.checkParameterNotNull(backEvent, "backEvent");
        return backEvent.getProgress();
    }

    public final int c(BackEvent backEvent) {
        AppUtils.checkParameterNotNull(backEvent, "backEvent");
        return backEvent.getSwipeEdge();
    }

    public final float d(BackEvent backEvent) {
        AppUtils.checkParameterNotNull(backEvent, "backEvent");
        return backEvent.getTouchX();
    }

    public final float e(BackEvent backEvent) {
        AppUtils.checkParameterNotNull(backEvent, "backEvent");
        return backEvent.getTouchY();
    }
}
