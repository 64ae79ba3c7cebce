/*
 * Source of a content Uri and of a ParcelFileDescriptor opened from it in a given mode, optionally
 * tied to a progress callback.
 */
package app.storage.docs;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;

import io.pipe.ProgressCallback;

public interface UriDescriptorSource {
    Uri getUri();

    ParcelFileDescriptor openDescriptor(String str, ProgressCallback progressCallback) throws FileNotFoundException;
}
