/*
 * Region decoder backed by the platform BitmapRegionDecoder. call reads the whole source into
 * memory and builds the decoder. Every other method uses that decoder, so call must succeed first.
 */
package ui.photo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;

import java.io.IOException;

import media.metadata.ImageInfoWrapper;

public final class RegionDecoderImpl implements RegionImageDecoder {
	public BitmapRegionDecoder decoder;
	public final ImageInfoWrapper source;

	public RegionDecoderImpl(ImageInfoWrapper source) {
		this.source = source;
	}

	@Override
	public int getWidth() {
		return decoder.getWidth();
	}

	@Override
	public int getHeight() {
		return decoder.getHeight();
	}

	@Override
	public Object call() throws IOException {
		final byte[] bytes = source.reader.readBytes();
		// The final argument asks for a shareable decoder; a null result makes call return null
		// instead of this.
		decoder = BitmapRegionDecoder.newInstance(bytes, 0, bytes.length, true);
		return decoder != null ? this : null;
	}

	@Override
	public boolean isRecycled() {
		return decoder.isRecycled();
	}

	@Override
	public Bitmap decodeRegion(Rect region, BitmapFactory.Options options) {
		return decoder.decodeRegion(region, options);
	}

	@Override
	public void release() {
		// Recycling makes isRecycled report true, and the decoder cannot decode regions after
		// that.
		decoder.recycle();
	}
}
