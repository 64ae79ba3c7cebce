/*
 * Decodes a camera raw file into a Bitmap with LibRaw as a cancellable task. call picks the LibRaw
 * variant by config and SDK level and opens the file through openRaw. It then corrects the stored
 * image size if LibRaw reports another, decodes at half size when the target is at most half the
 * raw size, and closes LibRaw on every exit. State bits 1, 2 and 4 mark cancelled, started and
 * complete. cancelInternal reads these bits and can stop a running decode through the instance
 * kept in raw.
 */
package image.decode;

import android.graphics.Bitmap;
import android.os.Build;
import android.system.Os;

import com.lorsalor.photo.libraw.LibRaw;
import com.lorsalor.photo.libraw.LibRaw26;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.logging.Level;
import java.util.logging.Logger;

import app.media.image.DecodeParams;
import app.media.image.DecodeTask;
import app.media.metadata.BitmapRequest;
import media.metadata.ImageInfoWrapper;
import media.metadata.ImageSize;
import storage.file.DataSource;
import util.tasks.AbstractTask;

public class RawBitmapTask extends AbstractTask implements DecodeTask {

    public LibRaw raw;
    public final ImageInfoWrapper request;
    public final BitmapRequest options;

    public RawBitmapTask(final ImageInfoWrapper request, final BitmapRequest options) {

        super();
        this.request = request;
        this.options = options;
    }

    /**
     * Opens the file by its native descriptor, read by reflection from the FileDescriptor's
     * "descriptor" field. If that fails, the whole file is passed in as a byte array. If readBytes
     * returns null, an IOException is raised without opening. If open returns nonzero or
     * throws, raw is recycled and an IOException is raised.
     */
    public static void openRaw(final LibRaw raw, final DataSource file) throws IOException {

        FileDescriptor fd = file.getFileDescriptor();
        // -1 means no native descriptor; it stays -1 when the descriptor is null or the reflective
        // read throws.
        int rawFd = -1;

        if (fd != null) {

            try {

                final Field desc = fd.getClass().getDeclaredField("descriptor");
                desc.setAccessible(true);
                rawFd = desc.getInt(fd);

            } catch (Exception ignored) {
            }
        }

        byte[] byteBuffer = null;

        // Without a usable descriptor the whole file is read into memory.
        if (rawFd == -1) {

            byteBuffer = file.readBytes();

            if (byteBuffer == null) {

                // The descriptor is closed and LibRaw recycled here, because the finally block
                // below is never reached on this path.
                closeQuietly(fd);
                raw.recycle();
                throw new IOException("LibRaw.open() failed");
            }
        }

        raw.setCameraWhiteBalance(true);

        // Starting at -1 means an exception from either open call, swallowed below, still counts
        // as failure and takes the recycle path.
        int err = -1;
        try {
            final int result;
            if (rawFd == -1) {
                result = raw.openBuffer(byteBuffer, byteBuffer.length);

            } else {
                result = raw.openFd(rawFd);
            }
            err = result;
        } catch (Throwable ignored) {
        } finally {
            // The descriptor is closed once opening has finished, on either path.
            closeQuietly(fd);
        }
        if (err != 0) {
            raw.recycle();
            throw new IOException("LibRaw.open() failed");
        }
        raw.setOrientation(0);
    }

    private static void closeQuietly(final FileDescriptor fd) {

        if (fd != null) {
            try {
                Os.close(fd);
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public final int getPriority() {

        return this.options.rotation;
    }

    @Override
    public final Object call() throws IOException {

        // A task cancelled before it starts returns null without creating a LibRaw instance.
        if (isCancelled()) {
            return null;
        }

        // Mark as started.
        state |= 2;

        Bitmap result = null;
        final BitmapRequest opts = this.options;
        final DecodeParams req = opts.source;

        final LibRaw raw;
        // ARGB_8888 requests always use LibRaw; other configs use LibRaw26 from SDK 29 and LibRaw
        // before it.
        if (opts.config == Bitmap.Config.ARGB_8888) {
            raw = new LibRaw();

        } else if (Build.VERSION.SDK_INT >= 29) {
            raw = new LibRaw26();
        } else {
            raw = new LibRaw();
        }
        try {
            // The instance is stored before opening so that cancelInternal can set its cancel flag
            // while the decode runs.
            this.raw = raw;

            openRaw(raw, this.request.reader);
            if (isCancelled()) {
                return null;
            }

            final int dstWidth = req.getWidth2();
            final int dstHeight = req.getHeight2();
            final ImageSize hintSize = this.request.info.getSize();
            final ImageSize actualSize = new ImageSize(raw.getWidth(), raw.getHeight());

            // When LibRaw's dimensions differ from the stored hint, a warning is logged and the
            // info size is overwritten with the decoded one.
            if (!actualSize.equals(hintSize)) {
                final Logger logger = Logger.getLogger("LibRawBitmapDecoder");
                logger.log(Level.WARNING, "Dimension does not match decoded {0}: {1} != {2}", new Object[]{opts, hintSize, actualSize});
                this.request.info.setSize(actualSize);
            }

            // Example: a 1000 by 800 target for a 6000 by 4000 raw gives min(0.167, 0.2) = 0.167,
            // so half-size decoding is on. A 4000 by 3000 target gives min(0.667, 0.75) = 0.667,
            // so the full size is decoded.
            final float scale = Math.min((float) dstWidth / actualSize.width, (float) dstHeight / actualSize.height);
            raw.setHalfSize(scale <= 0.5f);
            raw.dcrawProcess();
            if (isCancelled()) {
                return null;
            }

            result = raw.getBitmap();
            // Mark as complete, keeping the cancelled bit.
            state = 4 | (state & 1);
        } finally {
            // This runs on every exit, including the cancelled returns and exceptions from openRaw
            // or decoding.
            raw.close();
        }

        return result;
    }

    @Override
    public final boolean cancelInternal(final boolean interruptThread) {

        // Not yet started: setting the cancelled bit is enough, because call checks it before
        // doing any work.
        if (this.state == 0) {
            this.state |= 1;
            return true;
        }

        if (isCancelled()) {
            return true;
        }

        // A completed task, or one with bit 1 set and bit 2 clear, returns false and nothing
        // changes. Any other state sets LibRaw's cancel flag when an instance exists, sets bit 1
        // and returns true; for example, state 2 becomes 3.
        final int state = this.state;
        boolean canCancel = (state & 4) == 4 || (state & 3) == 1;

        if (!canCancel) {
            final LibRaw raw = this.raw;

            if (raw != null) {
                raw.setCancelFlag();
            }

            this.state |= 1;
            return true;
        }

        return false;
    }
}
