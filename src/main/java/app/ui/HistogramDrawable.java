/*
 * Draws a colour histogram with one path per channel, filled additively in red, green and blue,
 * inside a white frame with a translucent marker over the middle third. Changing the bounds sets a
 * dirty flag, and the next draw rescales every source path into its scaled path with one shared
 * matrix. sourcePaths and scaledPaths must be set together with equal lengths of at most three,
 * and maxCount above zero, before the first draw.
 */
package app.ui;

import android.app.Application;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.lanmebex.nexususb.importer.R;

public final class HistogramDrawable extends Drawable {
    public static final PorterDuffXfermode addXfermode = new PorterDuffXfermode(PorterDuff.Mode.ADD);
    public static final int[] channelColors = new int[]{Color.RED, Color.GREEN, Color.BLUE};
    public final int border, halfBorder;
    public final Paint paint = new Paint();
    public final Rect plotBounds = new Rect();
    public final Rect markerRect = new Rect();
    public final Matrix matrix = new Matrix();
    public final Context context;
    public Path[] sourcePaths;
    public Path[] scaledPaths;
    public int maxCount;
    public boolean dirty;

    public HistogramDrawable(Application context) {
        this.context = context;
        final int borderSize = context.getResources().getDimensionPixelSize(R.dimen.histogramBorder);
        // The border is rounded up to an even width so its half is a whole pixel; e.g. 5 px gives
        // halfBorder 3 and border 6.
        halfBorder = (borderSize + 1) / 2;
        border = halfBorder * 2;
    }

    @Override
    public final void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        dirty = true;
    }

    @Override
    public final void setBounds(Rect bounds) {
        super.setBounds(bounds);
        dirty = true;
    }

    @Override
    public final void draw(Canvas canvas) {
        if (dirty) {
            if (sourcePaths != null) {
                final Rect bounds = getBounds();
                final int width = bounds.width();
                final int h = bounds.height() - border * 2;
                int w = width - border * 2;

                // Counts map onto the inner plot height; e.g. h 200 and maxCount 50 give 4 px per
                // count.
                final float yScale = (float) h / maxCount;
                // Inset by halfBorder so the frame stroke, centred on this rectangle, stays
                // entirely inside the drawable's bounds.
                plotBounds.set(bounds.left + halfBorder, bounds.top + halfBorder,
                        bounds.right - halfBorder, bounds.bottom - halfBorder);
                final int markerWidth = plotBounds.width() / 3;
                markerRect.set(plotBounds.left + markerWidth, plotBounds.top,
                        plotBounds.right - markerWidth, plotBounds.bottom);

                // Bins 0 to 255 span the inner width. The flip about the vertical centre puts
                // count 0 at the bottom, and the translation shifts the plot inside the border.
                matrix.setScale(w / 256f, yScale);
                matrix.postScale(1f, -1f, w / 2f, h / 2f);
                matrix.postTranslate(border, border);

                float[] pts = new float[2];
                matrix.mapPoints(pts);

                for (int i = 0; i < sourcePaths.length; ++i) {
                    sourcePaths[i].transform(matrix, scaledPaths[i]);
                }
                dirty = false;
            }
        }

        Paint paint = this.paint;
        paint.reset();
        paint.setAntiAlias(false);
        // ADD blending sums the colours where channels overlap instead of letting the last one
        // cover the others.
        paint.setXfermode(addXfermode);
        paint.setStyle(Paint.Style.FILL); // Fill
        for (int i = 0; i < scaledPaths.length; ++i) {
            paint.setColor(channelColors[i]);
            paint.setAlpha(127);
            canvas.drawPath(scaledPaths[i], paint);
        }
        paint.reset();

        paint.setAntiAlias(false);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(border);
        canvas.drawRect(plotBounds, paint);
        // The marker keeps the frame's stroke width but is drawn in half-transparent white.
        paint.setColor(0x7fffffff);
        canvas.drawRect(markerRect, paint);
    }

    @Override
    public final void setAlpha(int alpha) {
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public final int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
