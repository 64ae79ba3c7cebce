/*
 * Links a scaling holder's view to its full image: createSource asks the holder's adapter to
 * resolve the bound item's source, and errors go back to the holder for logging.
 */
package app.ui;

import android.graphics.Bitmap;

import app.media.metadata.MetadataReader;
import ui.photo.ImageViewListener;
import media.metadata.ImageInfoWrapper;

/**
 * Provides the full image source of a scaling holder.
 */
public final class BitmapScalingSource implements ImageViewListener {
    public final ScalingBitmapViewHolder owner;
    public final Bitmap bitmap;

    public BitmapScalingSource(ScalingBitmapViewHolder owner, Bitmap bitmap) {
        this.owner = owner;
        this.bitmap = bitmap;
    }

    public final ImageInfoWrapper createSource() {
        // The bound item must be a MetadataReader, or this cast fails.
        return owner.adapter.resolveSource((MetadataReader) owner.boundItem, true);
    }

    @Override
    public final void logError(String message, Throwable cause) {
        owner.logError(message, cause);
    }
}
