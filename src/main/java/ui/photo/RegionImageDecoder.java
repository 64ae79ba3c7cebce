/*
 * Contract for region decoders run as a Callable: call prepares the decoder, after which the size,
 * region decoding and release apply.
 */
package ui.photo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.util.concurrent.Callable;

public interface RegionImageDecoder extends Callable {
	int getWidth();

	int getHeight();

	boolean isRecycled();

	Bitmap decodeRegion(Rect region, BitmapFactory.Options options);

	void release();
}
