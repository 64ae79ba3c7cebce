/*
 * Receives the single frame from the RGBA reader into which ImageReaderLoader draws a converted
 * frame. It wraps that frame's hardware buffer as the loader's bitmap, completes the loader and
 * then closes the reader.
 */
package app.thumbnail;

import android.hardware.HardwareBuffer;
import android.media.Image;
import android.media.ImageReader;

public final class ImageAvailableListener implements ImageReader.OnImageAvailableListener {

    public final ImageReaderLoader loader;

    public ImageAvailableListener(ImageReaderLoader loader) {
        this.loader = loader;
    }

    @Override
    public final void onImageAvailable(ImageReader imageReader) {
        Image image = imageReader.acquireNextImage();
        if(image == null) return;
        HardwareBuffer buffer = image.getHardwareBuffer();
        ImageReaderLoader loader = this.loader;
        loader.bitmap = ImageUtils.wrapBuffer(buffer);
        loader.complete();
        imageReader.close();
    }
}
