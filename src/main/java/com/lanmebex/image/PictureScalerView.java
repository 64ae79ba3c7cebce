/*
 * A one-pixel view that, on its first draw, records into the shared ScalerConfig instance whether
 * the canvas is hardware accelerated and how large a bitmap it can take, then removes itself from
 * its parent. Each constructor calls ScalerConfig.init before anything else. The limits are read
 * only while ScalerConfig.limitsKnown is false, and below Honeycomb nothing is recorded.
 */
package com.lanmebex.image;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.lanmebex.graphics.scaling.ScalerConfig;
import com.lanmebex.graphics.Size;

public class PictureScalerView extends View implements Runnable
{
	@SuppressWarnings("WeakerAccess")
	public PictureScalerView(Context c){
		super(c);
		ScalerConfig.init(c);
	}
	
	@SuppressWarnings("unused")
	public PictureScalerView(Context c, AttributeSet attrs)
	{
		super(c,attrs);
		ScalerConfig.init(c);
	}

	@SuppressWarnings("unused")
	public PictureScalerView(Context c, AttributeSet attrs, int defStyle)
	{
		super(c,attrs,defStyle);        
		ScalerConfig.init(c);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// Reads the canvas limits once, then the view removes itself.
		if (!ScalerConfig.limitsKnown) {
			ScalerConfig config = ScalerConfig.instance;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
				config.hardwareAccelerated = com.lanmebex.compat.CanvasCompat.isHardwareAccelerated(canvas);
				if (config.hardwareAccelerated) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						// On Ice Cream Sandwich and later the accelerated canvas reports its own
						// width and height limits; on Honeycomb alone maxBitmapSize is left
						// unchanged.
						config.maxBitmapSize = new Size(com.lanmebex.compat.CanvasCompat.getMaximumBitmapWidth(canvas), com.lanmebex.compat.CanvasCompat.getMaximumBitmapHeight(canvas));
					}
				} else {
					config.maxBitmapSize = new Size(4096,4096);
				}
			}
		}
		// The removal is posted, not done here, so the parent's children change only after this
		// draw pass ends; it is posted even when the limits were already known.
		post(this);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Ignores both measure specs and always asks for one pixel square.
		setMeasuredDimension(1,1);
	}

	public void run()
	{
		// Runs later from the message queue, after onDraw has posted it.
		ViewGroup parent = (ViewGroup)getParent();
		parent.removeView(this);
	}

}
