/*
 * Supplies image decoding parameters taken from the host activity: the application context, the
 * display's full pixel size and a fixed format byte. All are captured once in the constructor and
 * returned unchanged by the DecodeParams getters.
 */
package app.ui;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

import app.media.image.DecodeParams;

/**
 * Display information for decoding
 */
public final class DisplayInfo implements DecodeParams {
    /**
     * Filled by getRealSize, which reports the whole display without subtracting system bars; it
     * is not refreshed if the display later rotates.
     */
    public final Point size = new Point();
    public final Context context;
    public final byte format;

    public DisplayInfo(androidx.fragment.app.FragmentActivity activity) {
        this.context = activity.getApplicationContext();
        this.format = 1;
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealSize(size);
    }

    /// DecodeParams     //////////////////////////////////////////////////////////////

    @Override
    public Context getContext2() {
        return context;
    }

    @Override
    public int getWidth2() {
        return size.x;
    }

    @Override
    public int getHeight2() {
        return size.y;
    }

    @Override
    public byte getFormat() {
        return format;
    }
}
