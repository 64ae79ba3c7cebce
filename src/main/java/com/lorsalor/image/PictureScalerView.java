/*
 * Runs PictureScaler's drawing once on a real view canvas. Every constructor initialises
 * PictureScaler with the context, onDraw hands the canvas to its shared instance, and run, posted
 * from onDraw, detaches the view from its parent afterwards.
 */
package com.lorsalor.image;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import app.core.media.scaler.PictureScaler;

/**
 * A 1x1 view that draws once through {@link PictureScaler} and then removes itself.
 */
public class PictureScalerView extends View implements Runnable {
    public PictureScalerView(Context context) {
        super(context);
        PictureScaler.init(context);
    }

    public PictureScalerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        PictureScaler.init(context);
    }

    public PictureScalerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        PictureScaler.init(context);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A fixed 1x1 size keeps the view almost invisible in layout while it still receives a
        // draw pass.
        setMeasuredDimension(1, 1);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        PictureScaler.instance.draw(canvas);
        // Posting defers removal until after the current draw pass, instead of editing the
        // parent's child list while the parent draws it.
        post(this);
    }

    @Override
    public void run() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }
}
