/*
 * Region decoder backed by LibRaw, choosing LibRaw26 on Android Q and later. call must run first:
 * it opens the source, records the full size and runs one half-size pass to keep a colour curve.
 * Each decodeRegion then crops, reprocesses at full size with that curve and scales down for the
 * sample size.
 */
package ui.photo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;

import com.lorsalor.photo.libraw.LibRaw;
import com.lorsalor.photo.libraw.LibRaw26;

import image.decode.RawBitmapTask;

import java.io.IOException;
import java.nio.ByteBuffer;

import media.metadata.ImageInfoWrapper;

public final class RawImageDecoder implements RegionImageDecoder {
	public final LibRaw raw;
	public final ImageInfoWrapper source;
	public int width;
	public int height;
	public ByteBuffer colorCurve;
	/**
	 * Reused by every decodeRegion call, so this class handles one region at a time.
	 */
	public final Matrix scaleMatrix;

	public RawImageDecoder(ImageInfoWrapper source) {
		raw = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? new LibRaw26() : new LibRaw();
		scaleMatrix = new Matrix();
		this.source = source;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}

	@Override
	public Object call() throws IOException {
		final LibRaw raw = this.raw;
		RawBitmapTask.openRaw(raw, source.reader);
		width = raw.getWidth();
		height = raw.getHeight();
		// Half size makes this preparatory pass cheaper; it is turned off again before returning
		// so region decodes work at full resolution.
		raw.setHalfSize(true);
		raw.setCaptureScaleMul(true);
		// The curve is kept only when processing returns 0; otherwise colorCurve stays null and is
		// passed as such later.
		if (raw.dcrawProcess() == 0) {
			colorCurve = raw.getColorCurve();
		}
		raw.setHalfSize(false);
		return this;
	}

	@Override
	public boolean isRecycled() {
		return raw.b();
	}

	@Override
	public Bitmap decodeRegion(Rect region, BitmapFactory.Options options) {
		final LibRaw raw = this.raw;
		// This returns null whenever raw.b() holds, the same test isRecycled reports.
		if (raw.b()) {
			return null;
		}
		raw.setCropBox(region.left, region.top, region.width(), region.height());
		final int inSampleSize = options.inSampleSize;
		raw.dcrawProcessForced(colorCurve);
		Bitmap bitmap = raw.getBitmap();
		if (bitmap != null && inSampleSize > 1) {
			// For example, an inSampleSize of 4 gives scale 0.25, turning an 800 × 600 crop into
			// 200 × 150.
			final float scale = 1f / inSampleSize;
			final Matrix matrix = this.scaleMatrix;
			matrix.setScale(scale, scale);
			// Bilinear rescaling
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
					matrix, true);
		}
		return bitmap;
	}

	@Override
	public void release() {
		raw.close();
	}

}
