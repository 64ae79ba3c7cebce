package com.lorsalor.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * A whole bitmap drawn into a BitmapView through the fit matrix of its scale type.
 */
public class BitmapContent extends ScaledBitmapLayer {
    public final Bitmap bitmap;
    public final float rotation;

    public BitmapContent(BitmapView view, Bitmap bitmap, float rotation) {
        super(view);
        this.bitmap = bitmap;
        this.rotation = rotation;
        sourceRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    /** Recomputes the matrix from the view size, scale type and rotation. */
    public void computeScaleType() {
        currentScale = applyFitMatrix(matrix);
    }

    @Override
    void reset() {
        needsUpdate = true;
    }

    @Override
    public void draw(Canvas canvas) {
        if (needsUpdate) {
            computeScaleType();
            needsUpdate = false;
        }
        canvas.drawBitmap(bitmap, matrix, null);
    }

    @Override
    float getRotation() {
        return rotation;
    }
}
