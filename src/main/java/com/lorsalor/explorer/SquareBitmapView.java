package com.lorsalor.explorer;

import android.content.Context;
import android.util.AttributeSet;

import com.lorsalor.widget.BitmapView;

/**
 * A BitmapView as tall as it is wide (grid cells).
 */
public class SquareBitmapView extends BitmapView {
    public SquareBitmapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
