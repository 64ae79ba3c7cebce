/*
 * Static helpers that create single-image ImageReaders for GPU use, wrap hardware buffers as
 * bitmaps and map URIs to media-store URIs.
 */
package app.thumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.hardware.HardwareBuffer;
import android.media.ImageReader;
import android.net.Uri;
import android.provider.MediaStore;

public abstract class ImageUtils {

    public static Bitmap wrapBuffer(HardwareBuffer buffer){
        return Bitmap.wrapHardwareBuffer(buffer, null);
    }

    public static ImageReader createRgbaReader(int width, int height){
        // Holds one RGBA_8888 image that the GPU can both draw into and sample, as the canvas
        // conversion in ImageReaderLoader needs.
        return ImageReader.newInstance(width, height, PixelFormat.RGBA_8888,
                1, HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE | HardwareBuffer.USAGE_GPU_COLOR_OUTPUT);
    }

    public static Uri toMediaUri(Uri uri, Context context){
        return MediaStore.getMediaUri(context, uri);
    }

    public static ImageReader createPrivateReader(int width, int height){
        // PRIVATE format with GPU sampling only, holding at most one image, for decoder output.
        return ImageReader.newInstance(width, height,
                ImageFormat.PRIVATE, 1,
                HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
    }
}
