/*
 * Opens video thumbnails from the Android MediaStore by row id and exposes them as a DataSource
 * that reports mode 1, so decoding goes through getFileDescriptor. setContext must supply the
 * ContentResolver first. getFileDescriptor then asks the provider for a sized thumbnail on API 29
 * and up; below that it queries the thumbnails table, with a second blocking query when the first
 * finds nothing. readBytes reuses the same descriptor path. Failures end as a null descriptor or
 * an IOException, and channel access is not offered.
 */
package app.media.image;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.system.Os;

import app.util2.AppUtils;

import app.compat.ResolverHelper;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.channels.ReadableByteChannel;

import app.media.metadata.ContextAware;

import storage.file.DataSource;

public final class MediaStoreDataSource implements DataSource, ContextAware {

    /**
     * Only the row id column is requested; queryFileDescriptor reads column 0.
     */
    public static final String[] ID_PROJECTION = {"_id"};
    public final MediaStoreKey key;
    /**
     * Null until setContext runs; getFileDescriptor then fails inside its catch and returns null.
     */
    public ContentResolver resolver;

    public MediaStoreDataSource(MediaStoreKey mediaStoreKey) {
        this.key = mediaStoreKey;
    }

    /**
     * Reads column 0 of the first row as a row id, opens that row under uri for reading, and
     * always closes the cursor. A null cursor, an empty result or an id of 0 or less yields null,
     * as does an IOException from opening.
     */
    public static ParcelFileDescriptor queryFileDescriptor(Cursor cursor, ContentResolver contentResolver, Uri uri) {
        if (cursor != null) {
            try {
                long rowId = cursor.moveToFirst() ? cursor.getLong(0) : 0L;
                if (rowId > 0) {
                    return contentResolver.openFileDescriptor(ContentUris.withAppendedId(uri, rowId), "r");
                }
            } catch (IOException ignored) {
            } finally {
                cursor.close();
            }
        }

        return null;
    }

    @Override
    public int getMode() {
        // Mode 1 makes BitmapDecoder decode through getFileDescriptor.
        return 1;
    }

    @Override
    public ReadableByteChannel openChannel() {
        // The checked IOException escapes undeclared through sneakyThrow.
        throw sneakyThrow(new IOException("Not Supported"));
    }

    @Override
    public long getSize() {
        // Returns -1 rather than a byte count, since no length is queried.
        return -1;
    }

    @Override
    public byte getSourceType() {
        // getClass() throws NullPointerException when key is null.
        key.getClass();
        return 0;
    }

    @Override
    public void setContext(Context context) {
        // Must run before getFileDescriptor; BitmapDecoder does this through ContextAware.
        resolver = context.getContentResolver();
    }

    @Override
    public FileDescriptor getFileDescriptor() {
        long id;
        ParcelFileDescriptor query;
        Uri uri;
        try {
            key.getClass();
            id = key.id;
            if (Build.VERSION.SDK_INT >= 29) {
                // Request a thumbnail of the video itself with a size hint
                Uri withAppendedId = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
                Bundle bundle = new Bundle(1);
                // Size hint of 512x512 for the thumbnail the provider returns.
                bundle.putParcelable(ContentResolver.EXTRA_SIZE, new Point(512, 512));
                AssetFileDescriptor assetFile = ResolverHelper.openAssetFile(resolver, withAppendedId, bundle);
                query = assetFile == null ? null : assetFile.getParcelFileDescriptor();
            } else {
                // Look up the thumbnail table, then ask for a blocking thumbnail if none exists yet
                uri = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
                ContentResolver contentResolver = resolver;
                String[] projection = ID_PROJECTION;

                StringBuilder sb = new StringBuilder();
                sb.append("video_id=" + id);
                // The selection matches thumbnail rows belonging to this video id.
                query = queryFileDescriptor(contentResolver.query(uri, projection, sb.toString(), null, null), resolver, uri);
                if (query == null) {
                    // The second query adds blocking=1, orig_id and group_id=0 as query parameters
                    // on the thumbnails URI; its row is opened the same way.
                    query = queryFileDescriptor(resolver.query(uri.buildUpon().appendQueryParameter("blocking", "1").appendQueryParameter("orig_id", String.valueOf(id)).appendQueryParameter("group_id", String.valueOf(0)).build(), projection, null, null, null), resolver, uri);
                }
            }
            if (query == null) {
                return null;
            } else {
                // The caller owns and closes a copy; the opened wrapper is closed here.
                try {
                    // The duplicated descriptor stays valid after query.close(), and BitmapDecoder
                    // closes it with Os.close.
                    return Os.dup(query.getFileDescriptor());
                } finally {
                    query.close();
                }
            }
        } catch (Exception e) {
            // Any exception, for example from a null resolver, is printed and turned into a null
            // result.
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public String toString() {
        return "MediaStoreImageDataSource: {id=" + key.id + "}";
    }

    @Override
    public byte[] readBytes() throws IOException {
        // Same descriptor path as decoding; a null descriptor becomes an IOException naming the
        // id.
        FileDescriptor fd = getFileDescriptor();
        if (fd == null) {
            throw new IOException("Cannot open thumbnail for id " + key.id);
        }
        return AppUtils.readAllBytes(fd);
    }

    // Throws a checked exception from a method that does not declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T lets the compiler treat the throw as unchecked; at runtime the
        // original exception propagates unchanged.
        throw (T) thrown;
    }
}
