package app.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.media.image.BitmapDecoder;
import app.media.metadata.BitmapRequest;
import app.media.metadata.MediaFileEntry;
import com.lanmebex.nexususb.importer.R;
import media.metadata.ImageInfoWrapper;

import java.util.concurrent.Callable;

/**
 * Produces a thumbnail bitmap for one entry, requested at 512 by 512.
 */
public final class BitmapLoader implements Callable {
    public final DataRun owner;
    public final MediaFileEntry request;
    public BitmapLoader(DataRun owner, MediaFileEntry request) {
        this.owner = owner;
        this.request = request;
    }

    @Override
    public Object call() {
        Bitmap result = null;
        final ImageInfoWrapper imageInfo = request.getImageInfo();
        // Entries with DEFAULT image info return null without decoding. Any decode exception or
        // null result falls back to the R.raw.note resource.
        if (imageInfo != ImageInfoWrapper.DEFAULT) {
            final DataRun outer = this.owner;
            final BitmapRequest bitmapLoadRequest = new BitmapRequest(outer.context, 512, 512, 0,
                    request.getSourceValue());
            final BitmapDecoder loader =
                    new BitmapDecoder(imageInfo, bitmapLoadRequest);
            try {
                result = loader.call();
            } catch (Exception ignored) {
            }
            if (result == null) {
                // Load default bitmap on error.
                result = BitmapFactory.decodeResource(outer.context.getResources(),
                        R.raw.note);
            }
        }
        return result;
    }
}
