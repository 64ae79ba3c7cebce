/*
 * Blurs a scaled copy of the bitmap and returns that copy: the copy is wrapped as an input
 * allocation, the shared intrinsic writes an output allocation of the same type, and the output is
 * copied back over the copy.
 */
package blur;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

/**
 * Blur through RenderScript's intrinsic (before API 31). BlurBitmapTask creates the shared script.
 */
public final class RenderScriptBlur extends BlurProcessor {
    public static RenderScript renderScript;
    public static ScriptIntrinsicBlur blurScript;

    public RenderScriptBlur(Bitmap bitmap) {
        super(bitmap);
    }

    @Override
    public Bitmap call() {
        final Bitmap output = scaledCopy();
        // The class lock keeps tasks from interleaving calls on the shared static script.
        synchronized (RenderScriptBlur.class) {
            final Allocation in = Allocation.createFromBitmap(renderScript, output);
            final Allocation out = Allocation.createTyped(renderScript, in.getType());
            // The intrinsic accepts radii only up to 25.
            blurScript.setRadius(RADIUS < 25 ? RADIUS : 25);
            blurScript.setInput(in);
            blurScript.forEach(out);
            out.copyTo(output);
            in.destroy();
            out.destroy();
        }
        return output;
    }
}
