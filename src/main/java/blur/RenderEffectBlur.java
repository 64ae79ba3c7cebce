/*
 * Blurs a scaled software copy of the bitmap. Its pixels are read into an int array, run through
 * three horizontal-then-vertical box passes using a second array, and written back. boxBlur serves
 * both directions through its stride arguments.
 */
package blur;

import android.graphics.Bitmap;

/**
 * Blur for API 31 and later, computed in Java (RenderEffect needs a hardware renderer): three
 * box blur passes each way approximate a Gaussian.
 */
public final class RenderEffectBlur extends BlurProcessor {
    public RenderEffectBlur(Bitmap bitmap) {
        super(bitmap);
    }

    @Override
    public Bitmap call() {
        final Bitmap output = scaledCopy();
        final int w = output.getWidth(), h = output.getHeight();
        final int[] pixels = new int[w * h];
        final int[] temp = new int[w * h];
        output.getPixels(pixels, 0, w, 0, 0, w, h);
        // The radius grows with the smaller side: 800x600 gives 20 * 600 / 400 = 30, and tiny
        // images still get 1.
        final int radius = Math.max(1, RADIUS * Math.min(w, h) / 400);
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, temp, w, h, radius, 1, w);
            // The vertical pass swaps length and count and the two strides, and writes back into
            // pixels.
            boxBlur(temp, pixels, h, w, radius, w, 1);
        }
        output.setPixels(pixels, 0, w, 0, 0, w, h);
        return output;
    }

    /** Blurs each line of `count` lines (`length` pixels, `step` apart, lines `lineStep` apart). */
    static void boxBlur(int[] in, int[] out, int length, int count, int radius, int step, int lineStep) {
        final int window = 2 * radius + 1;
        for (int line = 0; line < count; line++) {
            final int base = line * lineStep;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                // Indices past an edge are clamped, so border pixels repeat to fill the window.
                final int p = in[base + Math.max(0, Math.min(length - 1, i)) * step];
                a += p >>> 24; r += (p >> 16) & 0xFF; g += (p >> 8) & 0xFF; b += p & 0xFF;
            }
            for (int i = 0; i < length; i++) {
                out[base + i * step] = (a / window) << 24 | (r / window) << 16 | (g / window) << 8 | (b / window);
                // The window slides by adding the entering pixel and dropping the leaving one, so
                // the cost does not grow with the radius.
                final int add = in[base + Math.min(length - 1, i + radius + 1) * step];
                final int sub = in[base + Math.max(0, i - radius) * step];
                a += (add >>> 24) - (sub >>> 24);
                r += ((add >> 16) & 0xFF) - ((sub >> 16) & 0xFF);
                g += ((add >> 8) & 0xFF) - ((sub >> 8) & 0xFF);
                b += (add & 0xFF) - (sub & 0xFF);
            }
        }
    }
}
