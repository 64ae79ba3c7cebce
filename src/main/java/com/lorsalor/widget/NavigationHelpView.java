/*
 * Fills a transformed copy of a shared vector shape in holo dark blue. onMeasure rebuilds the path
 * from Shapes.navigationPath for the new size, and onDraw only paints the latest result.
 */
package com.lorsalor.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import app.core.shape.Shapes;

/**
 * Draws the navigation help path, rotated and scaled to fill the view.
 */
public class NavigationHelpView extends View {
    public final Paint paint = new Paint();
    public final Path path = new Path();
    public final Matrix matrix = new Matrix();

    public NavigationHelpView(Context context) {
        super(context);
        setupPaint(context);
    }

    public NavigationHelpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupPaint(context);
    }

    public NavigationHelpView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupPaint(context);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void setupPaint(Context context) {
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(context.getResources().getColor(android.R.color.holo_blue_dark));
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        float scaleX = -getMeasuredWidth() / 64f;
        float scaleY = getMeasuredHeight() / 64f;
        // Copying first resets the path, so repeated measures do not stack transforms, and the
        // shared source path is left unchanged.
        path.set(Shapes.navigationPath);
        matrix.setRotate(90f, 32f, 32f);
        // The rotation about (32, 32), the shift by -64 and the negative x scale combine to swap
        // the axes: source (x, y) lands at (y*width/64, x*height/64), so (16, 48) in a 128x256
        // view goes to (96, 64).
        matrix.postTranslate(-64f, 0);
        matrix.postScale(scaleX, scaleY);
        path.transform(matrix);
    }
}
