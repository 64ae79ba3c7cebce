package blur;

import android.graphics.Bitmap;

import java.util.concurrent.Callable;

/**
 * Makes a blurred copy of a bitmap at the output size.
 */
public abstract class BlurProcessor implements Callable<Bitmap> {
    public static final int RADIUS = 20;
    public final Bitmap bitmap;
    public int outputWidth;
    public int outputHeight;

    public BlurProcessor(Bitmap bitmap) {
        this.bitmap = bitmap;
        outputWidth = bitmap.getWidth();
        outputHeight = bitmap.getHeight();
    }

    public void setOutputSize(int width, int height) {
        outputWidth = Math.max(1, width);
        outputHeight = Math.max(1, height);
    }

    /** The bitmap scaled to the output size as a software ARGB_8888 copy */
    public Bitmap scaledCopy() {
        final Bitmap soft = bitmap.getConfig() == Bitmap.Config.HARDWARE
                ? bitmap.copy(Bitmap.Config.ARGB_8888, false) : bitmap;
        final Bitmap scaled = Bitmap.createScaledBitmap(soft, outputWidth, outputHeight, true);
        return scaled.isMutable() && scaled != bitmap ? scaled : scaled.copy(Bitmap.Config.ARGB_8888, true);
    }
}
