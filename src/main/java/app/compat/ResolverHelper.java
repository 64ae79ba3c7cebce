package app.compat;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Bundle;

import java.io.FileNotFoundException;

/**
 * Content resolver calls kept apart from their callers.
 */
public final class ResolverHelper {
    private ResolverHelper() {
    }

    /**
     * Opens an image of the content (its thumbnail), with the size hint in options
     * (ContentResolver.EXTRA_SIZE).
     */
    public static AssetFileDescriptor openAssetFile(ContentResolver resolver, Uri uri, Bundle options) throws FileNotFoundException {
        return resolver.openTypedAssetFile(uri, "image/*", options, null);
    }
}
