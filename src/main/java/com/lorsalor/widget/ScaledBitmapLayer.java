package com.lorsalor.widget;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;

public abstract class ScaledBitmapLayer {
    public final BitmapView view;
    public final Matrix matrix = new Matrix();
    public final RectF sourceRect = new RectF();
    /** Contains the size of a rectangle to rotate to ensure a filled view */
    public final RectF destRect = new RectF();
    public boolean needsUpdate = true;
    public float currentScale;

    public ScaledBitmapLayer(BitmapView view) {
        this.view = view;
    }

    /**
     * @param m Matrix to set with the rotation needed and translate the image to fill the destRect
     * @return Scale factor
     */
    public final float applyFitMatrix(Matrix m) {
        m.reset();
        float rotation = getRotation();
        if (rotation != 0) {
            m.setRotate(rotation);
            // Rotating moves the bounds off the origin. Mapping and then translating by the
            // negated top-left brings the rotated image back to (0, 0).
            m.mapRect(destRect, sourceRect);
            m.postTranslate(-destRect.left, -destRect.top);
        } else {
            destRect.set(sourceRect);
        }
        int vWidth = view.getWidth();
        int vHeight = view.getHeight();
        byte st = view.getScaleType();
        float scale = 1;
        if (st != 0) {
            scale = vWidth / destRect.width();
            if (st != 3) {
                float sy = vHeight / destRect.height();
                // Nonzero scale types other than 2 take the smaller of the two ratios, so the
                // whole image fits; type 2 takes the larger, so the view is filled and the
                // overflow is cropped. Type 3 skips the height ratio and fits width only.
                if (scale > sy ? st != 2 : st == 2) {
                    scale = sy;
                }
            }
            if (scale != 1) {
                m.postScale(scale, scale);
                // Re-map after scaling so destRect holds the scaled size that the centering step
                // below relies on.
                m.mapRect(destRect, sourceRect);
            }
        }
        // Centers using truncated sizes and integer division. For example, a 1080 wide view with a
        // 1000 wide destRect translates by 40.
        m.postTranslate((vWidth - (int) destRect.width()) / 2, (vHeight - (int) destRect.height()) / 2);
        return scale;
    }

    /** Called when the image, rotation, etc. changes and the layer should release cached values */
    abstract void reset();

    abstract void draw(Canvas canvas);

    abstract float getRotation();

    public Point getTileOrigin(int i) {
        return null;
    }
}
