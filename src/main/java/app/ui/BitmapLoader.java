/*
 * Decodes a thumbnail bitmap for one media entry when run as a Callable. It takes the entry's
 * current image info, decodes it through BitmapDecoder using a BitmapRequest made from the owner's
 * application and the entry's source value, and falls back to the bundled note resource when
 * decoding fails.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.media.image.BitmapDecoder;
import app.media.metadata.BitmapRequest;
import app.media.metadata.MediaFileEntry;
import com.lanmebex.nexususb.importer.R;
import media.metadata.ImageInfoWrapper;

import java.util.concurrent.Callable;

public final class BitmapLoader implements Callable {
    public final PlaybackController owner;
    public final MediaFileEntry request;
    public BitmapLoader(PlaybackController owner, MediaFileEntry request) {
        this.owner = owner;
        this.request = request;
    }

    @Override
    public Object call() {
        // Stays null when the entry's image info is the DEFAULT marker, so in that case the caller
        // gets null rather than the fallback bitmap.
        Bitmap result = null;
        final ImageInfoWrapper imageInfo = request.currentResult();
        if (imageInfo != ImageInfoWrapper.DEFAULT) {
            final PlaybackController outer = this.owner;
            final BitmapRequest bitmapLoadRequest = new BitmapRequest(outer.application, 512, 512, 0,
                    request.getSourceValue());
            final BitmapDecoder loader =
                    new BitmapDecoder(imageInfo, bitmapLoadRequest);
            // Any exception from the decoder is swallowed here; the null check below then
            // substitutes the fallback image.
            try {
                result = loader.call();
            } catch (Exception ignored) {
            }
            if (result == null) {
                // Load default bitmap on error.
                result = BitmapFactory.decodeResource(outer.application.getResources(),
                        R.raw.note);
            }
        }
        return result;
    }
}
