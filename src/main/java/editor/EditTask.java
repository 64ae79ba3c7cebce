/*
 * Inserts a new media store row named after the file and typed by its name, in the collection
 * picked from the file's detected type on the "external" volume. It then streams the file into the
 * row and, on the UI thread, calls u_2.x with the file, the new row's uri and the chosen
 * component. On any failure the inserted row is deleted, and the error is reported through the
 * activity on the UI thread.
 */
package editor;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.android.gms.internal.measurement.u_2;
import com.lorsalor.explorer.UsbExplorerActivity;
import com.lanmebex.nexususb.importer.R;

import app.media.metadata.MetaFileTypes;
import app.storage.docs.DocumentUriFile;
import media.metadata.FileTypeDetector;
import storage.file.FileNode;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;

/**
 * Runs off the UI thread: copies a file that is not in the media store into it, then opens the
 * copy in the chosen editor.
 */
public final class EditTask implements Runnable {
    public final FileNode file;
    public final ComponentName component;
    public final UsbExplorerActivity activity;

    public EditTask(FileNode file, ComponentName component, UsbExplorerActivity activity) {
        this.file = file;
        this.component = component;
        this.activity = activity;
    }

    @Override
    public void run() {
        final ContentResolver resolver = activity.getContentResolver();
        // The collection depends on the detected type, so the copy lands in the media store
        // collection of its kind.
        final Uri base = DocumentUriFile.contentUriFor(MetaFileTypes.detectType(file), "external");
        Uri copy = null;
        try {
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, FileTypeDetector.getMimeType(file.getName()));
            // copy is set as soon as the row exists, so the catch can delete a row that was
            // inserted but not filled.
            copy = resolver.insert(base, values);
            try (OutputStream out = resolver.openOutputStream(copy);
                 FileChannel in = file.openReadChannel()) {
                final WritableByteChannel dst = Channels.newChannel(out);
                final ByteBuffer buffer = ByteBuffer.allocate(64 * 1024);
                // Each chunk is written out fully before the buffer is cleared for the next read;
                // -1 ends the loop.
                while (in.read(buffer) >= 0) {
                    buffer.flip();
                    while (buffer.hasRemaining()) {
                        dst.write(buffer);
                    }
                    buffer.clear();
                }
            }
            // copy is reassigned in this method, so a lambda cannot capture it; the final local
            // carries its value instead.
            final Uri uri = copy;
            activity.runOnUiThread(() -> u_2.x(file, uri, false, component, activity));
        } catch (Exception e) {
            // Deleting the row leaves no empty or partial entry in the media store.
            if (copy != null) {
                resolver.delete(copy, null, null);
            }
            // The message combines the failed and edit strings and is shown together with the
            // exception.
            activity.runOnUiThread(() -> activity.reportError(
                    activity.getString(R.string.failed, activity.getString(R.string.edit)), e));
        }
    }
}
