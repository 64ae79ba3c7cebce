package com.lorsalor.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * A view that shows one bitmap, rotated and scaled by its scale type, or a plain drawable.
 * Scale types: 0 none (centred), 1 fit inside, 2 fill (cropped), 3 fit width.
 */
public class BitmapView extends View {
    public byte scaleType = 1;
    /** The bitmap layer shown, or null. */
    public ScaledBitmapLayer content;
    /** The drawable shown when there is no bitmap layer. */
    public Drawable drawable;

    public BitmapView(Context context) {
        super(context);
    }

    public BitmapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final byte getScaleType() {
        return scaleType;
    }

    public final void setScaleType(byte scaleType) {
        if (this.scaleType != scaleType) {
            this.scaleType = scaleType;
            if (content != null) {
                content.needsUpdate = true;
            }
            invalidate();
        }
    }

    /** Shows a bitmap turned by rotation degrees. */
    public void setBitmap(Bitmap bitmap, float rotation) {
        drawable = null;
        content = new BitmapContent(this, bitmap, rotation);
        if (scaleType == 3) {
            requestLayout();
        }
        invalidate();
    }

    public void setImageDrawable(Drawable drawable) {
        content = null;
        this.drawable = drawable;
        invalidate();
    }

    public void clearContent() {
        if (content != null) {
            content.reset();
        }
        content = null;
        drawable = null;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (content != null) {
            content.needsUpdate = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (content != null) {
            content.draw(canvas);
        } else if (drawable != null) {
            // Drawables are centred at their intrinsic size, or stretched when they have none.
            int w = drawable.getIntrinsicWidth(), h = drawable.getIntrinsicHeight();
            if (w <= 0 || h <= 0 || scaleType == 2) {
                drawable.setBounds(0, 0, getWidth(), getHeight());
            } else {
                float scale = Math.min(1f, Math.min(getWidth() / (float) w, getHeight() / (float) h));
                w = (int) (w * scale);
                h = (int) (h * scale);
                int left = (getWidth() - w) / 2, top = (getHeight() - h) / 2;
                drawable.setBounds(left, top, left + w, top + h);
            }
            drawable.draw(canvas);
        }
    }
}
