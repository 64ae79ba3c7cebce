package app.storage.docs;

import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.ProxyFileDescriptorCallback;
import android.os.storage.StorageManager;
import android.system.ErrnoException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the platform's proxy file descriptors (a FUSE mount that Robolectric lacks): for
 * reading, the callback's bytes are copied into a temporary file whose descriptor is returned; for
 * writing, the file's bytes go back through the callback when the descriptor is closed.
 * Only for tests; use with @Config(shadows = ShadowProxyStorageManager.class).
 */
@Implements(StorageManager.class)
public class ShadowProxyStorageManager extends org.robolectric.shadows.ShadowStorageManager {
    @Implementation
    protected ParcelFileDescriptor openProxyFileDescriptor(int mode, ProxyFileDescriptorCallback callback,
            Handler handler) throws IOException {
        File copy = File.createTempFile("proxy", ".bin");
        copy.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(copy)) {
            long size = callback.onGetSize();
            byte[] buffer = new byte[8192];
            for (long position = 0; position < size; ) {
                int read = callback.onRead(position, (int) Math.min(buffer.length, size - position), buffer);
                if (read <= 0) {
                    break;
                }
                out.write(buffer, 0, read);
                position += read;
            }
        } catch (ErrnoException e) {
            callback.onRelease();
            throw new IOException(e);
        }
        if ((mode & ParcelFileDescriptor.MODE_WRITE_ONLY) == 0) {
            callback.onRelease();
            return ParcelFileDescriptor.open(copy, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        return ParcelFileDescriptor.open(copy, mode, handler, e -> {
            try {
                byte[] bytes = java.nio.file.Files.readAllBytes(copy.toPath());
                callback.onWrite(0, bytes.length, bytes);
            } catch (IOException | ErrnoException x) {
                throw new RuntimeException(x);
            } finally {
                callback.onRelease();
            }
        });
    }
}
