/*
 * Streams the content at result into the file's write channel in 64 KiB chunks, then truncates the
 * file to the bytes written. Any exception, from opening to truncating, is logged through the
 * model.
 */
package edit;

import android.net.Uri;

import app.batch.ActionViewModel;
import storage.file.FileNode;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

/**
 * Writes an editor's result back over the edited file; a failure is shown by the action model.
 */
public final class EditResultTask implements Runnable {
    public final ActionViewModel model;
    public final FileNode file;
    public final Uri result;
    public final Uri source;

    public EditResultTask(ActionViewModel model, FileNode file, Uri result, Uri source) {
        this.model = model;
        this.file = file;
        this.result = result;
        this.source = source;
    }

    @Override
    public void run() {
        // A null file writes nothing and logs no error.
        if (file == null) {
            return;
        }
        try (InputStream in = model.getApplication().getContentResolver().openInputStream(result);
             FileChannel out = file.openWriteChannel()) {
            final ReadableByteChannel src = Channels.newChannel(in);
            final ByteBuffer buffer = ByteBuffer.allocate(64 * 1024);
            long written = 0;
            // read returns -1 only at the end; a read of 0 bytes just loops again.
            while (src.read(buffer) >= 0) {
                buffer.flip();
                while (buffer.hasRemaining()) {
                    written += out.write(buffer);
                }
                buffer.clear();
            }
            // Without truncation, longer old content would remain: a 10000-byte file given a
            // 6000-byte result would keep bytes 6000 to 9999.
            out.truncate(written);
        } catch (Exception e) {
            model.logError("Edit failed", e);
        }
    }
}
