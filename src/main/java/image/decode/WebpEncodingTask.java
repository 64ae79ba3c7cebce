/*
 * Wraps another decode task: it runs it and compresses the bitmap to WebP at quality 90, using
 * WEBP_LOSSY from SDK 30 and WEBP before. The bytes go into the sink's extractor, together with
 * the bitmap's size and the source's priority as rotation. The bitmap itself is returned. It uses
 * the same cancelled, started and complete state bits, and forwards cancellation to the source
 * when the source is an AbstractTask.
 */
package image.decode;

import android.graphics.Bitmap;
import android.os.Build;

import java.io.ByteArrayOutputStream;

import app.media.image.DecodeTask;
import app.media.metadata.MetadataReader;
import media.metadata.AbstractImageInfo;
import media.metadata.ByteDataSource;
import media.metadata.ImageSize;
import media.metadata.MediaDataSource2;
import util.tasks.AbstractTask;

public final class WebpEncodingTask extends AbstractTask implements DecodeTask {

    public final DecodeTask source;
    public final MetadataReader sink;

    public WebpEncodingTask(final DecodeTask source, final MetadataReader sink) {

        super();
        this.source = source;
        this.sink = sink;
    }

    @Override
    public final int getPriority() {

        return this.source.getPriority();
    }

    @Override
    public final Object call() throws Exception {

        if (isCancelled()) {
            return null;
        }

        // Mark as started.
        state |= 2;

        Object result = null;
        Bitmap image = (Bitmap) this.source.call();

        // A null bitmap skips encoding and leaves the sink untouched and the result null, but the
        // task is still marked complete.
        if (image != null) {

            final ByteArrayOutputStream sink = new ByteArrayOutputStream();
            final Bitmap.CompressFormat format;

            if (Build.VERSION.SDK_INT >= 30) {

                format = Bitmap.CompressFormat.WEBP_LOSSY;

            } else {

                format = Bitmap.CompressFormat.WEBP;
            }

            image.compress(format, 90, sink);

            final AbstractImageInfo info = new MediaDataSource2(new ImageSize(image.getWidth(), image.getHeight()), new ByteDataSource(sink.toByteArray()));
            // getPriority returns the source's priority, so a source whose priority is its
            // rotation, as in BlurBitmapTask and RawBitmapTask, passes that rotation on.
            info.setRotation(getPriority());
            this.sink.extractor = info;
            result = image;
        }

        // Mark as complete, keeping the cancelled bit.
        state = 4 | (state & 1);

        return result;
    }

    @Override
    public final boolean cancelInternal(final boolean interruptThread) {

        if (this.state == 0) {
            this.state |= 1;
            return true;
        }

        if (isCancelled()) {
            return true;
        }

        // Once the task has started, cancellation is forwarded to the source with interruption
        // requested. This task's bit 1 is set only if the source accepted, and false is returned
        // either way.
        DecodeTask task = this.source;

        if (task instanceof AbstractTask) {

            if (((AbstractTask) task).cancelInternal(true)) {

                state |= 1;
            }
        }

        return false;
    }
}
