/*
 * Decodes an image into a Bitmap sized for a target view, as a Callable task. call() takes either
 * a file descriptor or an in-memory byte array from the request's data source, fills
 * BitmapFactory.Options through configureOptions, and decodes. retryOnSizeMismatch can trigger one
 * more pass when the decoded width disagrees with the recorded size. The recorded size in the
 * ImageInfoWrapper is shared state: a bounds-only decode fills it in when it is not valid, and a
 * mismatch resets it.
 */
package app.media.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.system.ErrnoException;
import android.system.Os;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import media.metadata.ImageInfoWrapper;
import media.metadata.ImageSize;

import app.media.metadata.BitmapRequest;
import app.media.metadata.ContextAware;

import storage.file.DataSource;

import app.util.MediaUtils;

public final class BitmapDecoder implements DecodeTask {

    /**
     * Target dimensions, format code, context, rotation and bitmap config, plus the released flag
     * checked before each decode.
     */
    public final BitmapRequest params;
    /**
     * Holds the data source and the recorded image size, which this class both reads and
     * overwrites.
     */
    public final ImageInfoWrapper request;

    public BitmapDecoder(ImageInfoWrapper imageInfoWrapper, BitmapRequest bitmapRequest) {
        this.request = imageInfoWrapper;
        this.params = bitmapRequest;
    }

    /**
     * True when the request was released or no valid size is recorded yet; call() then decodes
     * bounds only before deciding whether to go on.
     */
    public boolean isCancelled() {
        return params.released || !request.getSize().isValid();
    }

    public void configureOptions(BitmapFactory.Options options) {
        ImageSize imageSize = request.getSize();
        BitmapRequest bitmapRequest = params;
        options.inPreferredConfig = bitmapRequest.config;
        if (imageSize.isValid()) {
            ImageSize rotatedSize = MediaUtils.swapSize(imageSize, bitmapRequest.rotation);
            DecodeParams decodeParams = bitmapRequest.source;
            int width = decodeParams.getWidth2();
            int height = decodeParams.getHeight2();
            byte format = decodeParams.getFormat();
            // Sample size is reset to 1 here; any scaling for a known size comes from
            // applyBitmapDensity, or is turned off for format 0.
            options.inSampleSize = 1;
            // Format 0 decodes at full size with density scaling off, so call() leaves the bitmap
            // density untouched.
            if (format == 0) {
                options.inScaled = false;
                return;
            }
            int imageWidth = rotatedSize.width;
            float widthRatio = (float) width / imageWidth;
            int imageHeight = rotatedSize.height;
            float heightRatio = (float) height / imageHeight;
            // Picks the axis passed to applyBitmapDensity. Example: target 200x100 and rotated
            // image 400x400 give ratios 0.5 and 0.25; format 2 uses width (200 vs 400), format 1
            // uses height (100 vs 400), and format 3 always uses width.
            if ((widthRatio > heightRatio && format == 2) || ((heightRatio > widthRatio && format == 1) || format == 3)) {
                MediaUtils.applyBitmapDensity(width, imageWidth, options);
                return;
            } else {
                MediaUtils.applyBitmapDensity(height, imageHeight, options);
                return;
            }
        }
        // Size not known: decode at a quarter of each dimension.
        options.inSampleSize = 4;
    }

    // Returns true when the decoded width disagrees with the known size; the size is then reset.
    public boolean retryOnSizeMismatch(BitmapFactory.Options options) {
        ImageSize imageSize = request.getSize();
        int outWidth = options.outWidth;
        // Compares the known width with outWidth scaled back by inSampleSize, allowing an error of
        // up to inSampleSize pixels. Example: inSampleSize 2 and outWidth 500 give 1000; a known
        // width of 1001 passes, 1003 is a mismatch. An outWidth of 0 from a failed decode never
        // counts.
        boolean mismatch = outWidth != 0 && Math.abs(imageSize.width - (options.inSampleSize * outWidth)) > options.inSampleSize;
        if (mismatch) {
            ImageSize decodedSize = new ImageSize(options.outWidth * options.inSampleSize, options.outHeight * options.inSampleSize);
            Logger.getLogger("BitmapDecoder").log(Level.WARNING, "Dimension does not match decoded {0}: {1} != {2}", new Object[]{params, imageSize, decodedSize});
            // Resetting the size makes the next pass in call() re-check isCancelled and re-read
            // bounds before configuring again.
            request.setSize(ImageSize.UNKNOWN);
        }
        return mismatch;
    }

    @Override
    public int getPriority() {
        // Reports the request's rotation value as the priority.
        return params.rotation;
    }

    @Override
    public Bitmap call() throws IOException {
        DataSource dataSource = request.reader;
        // Context-aware sources, such as the MediaStore one, need a ContentResolver before they
        // can open anything, so the context is handed over first.
        if (dataSource instanceof ContextAware) {
            ((ContextAware) dataSource).setContext(params.source.getContext2());
        }
        // Mode 1 sources are decoded straight from a file descriptor; any other mode reads the
        // whole content into memory first.
        if (dataSource.getMode() == 1) {
            FileDescriptor fd = dataSource.getFileDescriptor();
            if (fd == null) {
                throw new IOException("No file descriptor for " + dataSource);
            }
            boolean retry = false;
            BitmapFactory.Options options;
            Bitmap bitmap;
            do {
                // Fresh options on each pass, so bounds-only and sampling settings from the
                // previous pass do not carry over.
                options = new BitmapFactory.Options();
                if (isCancelled()) {
                    // A bounds-only decode fills outWidth and outHeight without allocating pixels,
                    // giving a size to record.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFileDescriptor(fd, null, options);
                    ImageSize imageSize = new ImageSize(options.outWidth, options.outHeight);
                    if (imageSize.isValid()) {
                        request.setSize(imageSize);
                    }
                    // Still released or still without a size: the descriptor is closed and no
                    // bitmap is returned.
                    if (isCancelled()) {
                        try {
                            Os.close(fd);
                        } catch (ErrnoException e) {
                        }
                        return null;
                    }
                    options.inJustDecodeBounds = false;
                }
                configureOptions(options);
                bitmap = BitmapFactory.decodeFileDescriptor(fd, null, options);
                // Retry at most once after a size mismatch
                if (retry) {
                    retry = false;
                } else {
                    // A second mismatch after a retry is ignored, so at most two full decodes run.
                    retry = retryOnSizeMismatch(options);
                }
            } while (retry);
            // Close failures are ignored; the descriptor is closed whether or not decoding
            // produced a bitmap.
            try {
                Os.close(fd);
            } catch (ErrnoException e) {
            }
            // inScaled stays true unless configureOptions cleared it for format 0; the bitmap is
            // then tagged with the display density.
            if (bitmap != null && options.inScaled) {
                bitmap.setDensity(params.source.getContext2().getResources().getDisplayMetrics().densityDpi);
            }
            return bitmap;
        }
        // The byte-array path runs the same loop, with no descriptor to close.
        byte[] data = dataSource.readBytes();
        boolean retry = false;
        BitmapFactory.Options options;
        Bitmap bitmap;
        do {
            options = new BitmapFactory.Options();
            if (isCancelled()) {
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, options);
                ImageSize imageSize = new ImageSize(options.outWidth, options.outHeight);
                if (imageSize.isValid()) {
                    request.setSize(imageSize);
                }
                if (isCancelled()) {
                    return null;
                }
                options.inJustDecodeBounds = false;
            }
            configureOptions(options);
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            if (retry) {
                retry = false;
            } else {
                retry = retryOnSizeMismatch(options);
            }
        } while (retry);
        if (bitmap != null && options.inScaled) {
            bitmap.setDensity(params.source.getContext2().getResources().getDisplayMetrics().densityDpi);
        }
        return bitmap;
    }
}
