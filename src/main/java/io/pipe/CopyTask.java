/*
 * Copies bytes from one file channel to another until input ends or the Cancellable reports
 * cancellation. It then closes the pipe descriptor and both channels.
 */
package io.pipe;

import android.os.ParcelFileDescriptor;

import app.analytics.AnalyticsTask;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public final class CopyTask implements Runnable {
    public final AnalyticsTask input;
    public final FileChannel output;
    public final Cancellable canceller;
    public final ParcelFileDescriptor pipe;

    public CopyTask(final FileChannel input, final FileChannel output, final ParcelFileDescriptor pipe, final ProgressCallback progress,
            final String unused) {
        super();
        this.input = new AnalyticsTask(input);
        this.output = output;
        this.pipe = pipe;
        // With no ProgressCallback, NEVER_CANCELLED is used as the canceller.
        this.canceller = progress == null ? Cancellable.NEVER_CANCELLED : progress;
    }

    @Override
    public final void run() {
        final var cancellable = this.canceller;
        final var output = this.output;
        final var parcel = this.pipe;
        final var input = this.input;
        final ByteBuffer buffer = input.getBuffer();
        long total = 0L;
        try {
            // Cancellation is checked before each read and again after it, so bytes read after a
            // cancel are not written.
            while (!cancellable.isCancelled() && ((FileChannel) input.delegate).read(buffer) > 0) {
                if (cancellable.isCancelled()) {
                    break;
                }
                total += buffer.position();
                // flip exposes the bytes just read for writing, and compact keeps any bytes the
                // write left behind.
                buffer.flip();
                output.write(buffer);
                buffer.compact();
            }
        } catch (final IOException e) {
            // A read or write failure closes the pipe with the exception text. Each later close
            // swallows its own IOException, so the remaining closes still run.
            try {
                parcel.closeWithError(e.toString());
            } catch (final IOException ignored) {
            }
        } finally {
            Long.toHexString(total);
            try {
                parcel.close();
            } catch (final IOException ignored) {
            }
            input.close();
            try {
                output.close();
            } catch (final IOException ignored) {
            }
        }
    }
}
