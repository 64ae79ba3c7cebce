/*
 * A single document or media item addressed by a content Uri, exposed as a FileNode that can be
 * read, written and deleted but not listed or renamed. When built from a Uri, it loads name, size,
 * id, time and type at once through queryMetadata. When built from a name and MIME type, it has no
 * Uri until openWritableChannel inserts a new MediaStore row and keeps the returned Uri. Opening
 * for write marks the metadata dirty so getLength re-queries the size. Checked IOExceptions are
 * rethrown unchecked through sneakyThrow from methods that cannot declare them.
 */
package app.storage.docs;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import app.util.MediaUtils;

import filter.FileNodeFilter;


import io.pipe.ProgressCallback;

import storage.file.ChannelSource;
import storage.file.FileNode;
import storage.file.WritableChannelSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

public final class DocumentUriFile implements FileNode, ChannelSource, WritableChannelSource, UriDescriptorSource {
    public final Context context;
    /**
     * Taken from the _id column when it is numeric, otherwise the Uri's hash code.
     */
    public long documentId;
    /**
     * Set when a write channel is opened; cleared by a successful queryMetadata.
     */
    public boolean dirty;
    public String mimeType;
    public String name;
    public long sizeBytes;
    public Uri uri;
    /**
     * Long.MIN_VALUE means unknown; in that case openWritableChannel leaves date_modified out of a
     * new row.
     */
    public long modifiedTime = Long.MIN_VALUE;

    public DocumentUriFile(Uri uri, Context context) throws IOException {
        this.uri = uri;
        this.context = context;
        // Fails with IOException when the Uri has no readable row.
        queryMetadata();
    }

    /**
     * Describes an item not yet created: uri stays null, so exists() is false until
     * openWritableChannel inserts it.
     */
    public DocumentUriFile(Context context, String str, String str2) {
        this.context = context;
        this.name = str;
        this.mimeType = str2;
    }

    /**
     * Maps the media type code to a MediaStore collection on the given volume: 1 is images, 2 is
     * video and 4 is audio; any other code gives null.
     */
    public static Uri contentUriFor(byte b, String str) {
        if (b == 1) {
            return MediaStore.Images.Media.getContentUri(str);
        }
        if (b == 2) {
            return MediaStore.Video.Media.getContentUri(str);
        }
        if (b != 4) {
            return null;
        }
        return MediaStore.Audio.Media.getContentUri(str);
    }

    public static void unsupported() {
        throw sneakyThrow(new IOException("Unsupported Operation"));
    }

    public final ContentResolver getResolver() {
        return this.context.getContentResolver();
    }

    /**
     * Reads only the first row and does nothing when there is no Uri yet. Every failure, including
     * the missing-row IOException, is wrapped once more in an IOException. The cursor is closed on
     * both the success and the failure path.
     */
    public final void queryMetadata() throws IOException {
        if (this.uri == null) {
            return;
        }
        Cursor cursor = null;
        try {
            try {
                cursor = getResolver().query(this.uri, null, null, null, null);
                if (cursor == null || !cursor.moveToNext()) {
                    throw new IOException("Invalid Uri");
                }
                this.name = cursor.getString(cursor.getColumnIndexOrThrow("_display_name"));
                int columnIndex = cursor.getColumnIndex("_size");
                // A missing or null size column counts as size 0.
                if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
                    this.sizeBytes = cursor.getLong(columnIndex);
                } else {
                    this.sizeBytes = 0L;
                }
                int columnIndex2 = cursor.getColumnIndex("_id");
                if (columnIndex2 != -1) {
                    String string = cursor.getString(columnIndex2);
                    try {
                        // A non-numeric id, such as a string document id, falls back to the Uri's
                        // hash.
                        this.documentId = Long.parseLong(string);
                    } catch (NumberFormatException unused) {
                        this.documentId = this.uri.hashCode();
                    }
                } else {
                    this.documentId = this.uri.hashCode();
                }
                int columnIndex3 = cursor.getColumnIndex("date_modified");
                // date_modified is tried first, then last_modified; if neither is present, the
                // previous modifiedTime is kept.
                if (columnIndex3 == -1) {
                    columnIndex3 = cursor.getColumnIndex("last_modified");
                }
                if (columnIndex3 != -1 && !cursor.isNull(columnIndex3)) {
                    this.modifiedTime = cursor.getLong(columnIndex3);
                }
                int columnIndex4 = cursor.getColumnIndex("mime_type");
                if (columnIndex4 != -1) {
                    this.mimeType = cursor.getString(columnIndex4);
                }
                this.dirty = false;
            } catch (Exception e) {
                throw new IOException(e);
            }
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
        cursor.close();
    }

    @Override
    public final boolean canRead() {
        return hasPermission(1);
    }

    @Override
    public final boolean moveTo(FileNode fileNode) {
        return false;
    }

    @Override
    public final void mkdir() {
        unsupported();
        throw null;
    }

    @Override
    public final boolean exists() {
        // A pending item created from a name and type reports false until its row is inserted.
        return this.uri != null;
    }

    @Override
    public final FileNode[] getChildren() {
        unsupported();
        throw null;
    }

    @Override
    public final FileNode getChild(String str) {
        unsupported();
        throw null;
    }

    @Override
    public final long getCreationTime() {
        return Long.MIN_VALUE;
    }

    @Override
    public final long getId() {
        return this.documentId;
    }

    @Override
    public final long getLastModified() {
        return this.modifiedTime;
    }

    @Override
    public final long getLength() {
        // After a write, the size is re-read. A failed query is ignored and the last known size is
        // returned, and dirty stays set so the next call tries again.
        if (this.dirty) {
            try {
                queryMetadata();
            } catch (IOException unused) {
            }
        }
        return this.sizeBytes;
    }

    @Override
    public final String getName() {
        return this.name;
    }

    @Override
    public final FileNode getParent() {
        return null;
    }

    @Override
    public final String getPath() {
        Uri uri = this.uri;
        // Without a Uri the path is synthetic: the target collection Uri, a colon and the display
        // name, for example the images collection Uri followed by :photo.jpg for an item whose
        // type maps to images.
        if (uri == null) {
            StringBuilder sb = new StringBuilder();
            byte mediaTypeOf = MediaUtils.mediaTypeOf(this.mimeType);
            return sb.append(Build.VERSION.SDK_INT >= 29 ? contentUriFor(mediaTypeOf, "external_primary") : contentUriFor(mediaTypeOf, "external")).append(":").append(this.name).toString();
        }
        return uri.toString();
    }

    @Override
    public final long getFreeSpace() {
        return 0L;
    }

    @Override
    public final long getTotalSpace() {
        return 0L;
    }

    @Override
    public final Uri getUri() {
        return this.uri;
    }

    @Override
    public final boolean hasPermission(int i) {
        // Only permission code 2 is reported as held; every other code gives false.
        return i == 2;
    }

    @Override
    public final boolean isReadOnly() {
        return true;
    }

    @Override
    public final boolean isDirectory() {
        return false;
    }

    @Override
    public final boolean isSkippedInListings() {
        return false;
    }

    @Override
    public final boolean isHidden() {
        return false;
    }

    @Override
    public final FileNode[] listFiles(FileNodeFilter fileFilter) {
        unsupported();
        throw null;
    }

    @Override
    public final void delete() {
        try {
            try {
                // On API 29 and later, the media Uri is converted to a document Uri and deleted
                // through DocumentsContract. On earlier releases, the resolver delete must report
                // exactly one row removed, otherwise it fails with IOException.
                if (Build.VERSION.SDK_INT >= 29) {
                    Uri documentUri = android.provider.MediaStore.getDocumentUri(this.context, this.uri);
                    DocumentsContract.deleteDocument(getResolver(), documentUri);
                } else {
                    int delete = getResolver().delete(this.uri, null, null);
                    if (delete != 1) {
                        throw new IOException("Delete Failed (" + delete + ")");
                    }
                }
            } catch (SecurityException e) {
                String message = e.getMessage();
                // Any other SecurityException, or one without a message, becomes an IOException.
                if (message == null
                        || !message.startsWith("The app is not given any access to the document under path ")
                        || !message.endsWith(" with permissions granted in []")) {
                    throw new IOException(e);
                }
                // The message carries the file path; delete the file directly
                String path = message.substring(59, message.length() - 31);
                if (!new File(path).delete()) {
                    throw new IOException("Failed to delete Photos file");
                }
            } catch (IllegalArgumentException e) {
                // IllegalArgumentException is also reported as an IOException.
                throw new IOException(e);
            }
        } catch (Throwable th) {
            // Rethrows the checked IOException without declaring it.
            throw sneakyThrow(th);
        }
    }

    @Override
    public final void setLastModified(long j) {
        // Only updates the local field and writes nothing to the provider; a later
        // openWritableChannel on a pending item stores it as date_modified.
        this.modifiedTime = j;
    }

    @Override
    public final void setName(String str) {
        unsupported();
        throw null;
    }

    @Override
    public final ReadableByteChannel openChannel() {
        try {
            InputStream openInputStream = getResolver().openInputStream(this.uri);
            if (openInputStream == null) {
                throw new IOException("Open failed.");
            }
            // A FileInputStream yields a real FileChannel; other streams are wrapped in a plain
            // channel.
            if (openInputStream instanceof FileInputStream) {
                return ((FileInputStream) openInputStream).getChannel();
            }
            return Channels.newChannel(openInputStream);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    public final FileChannel openReadChannel() {
        unsupported();
        throw null;
    }

    @Override
    public final FileChannel openWriteChannel() {
        // Opens the Uri in write mode with no cancellation signal; an open failure escapes
        // unchecked from openDescriptor.
        ParcelFileDescriptor descriptor = openDescriptor("w", null);
        return new FileOutputStream(descriptor.getFileDescriptor()).getChannel();
    }

    @Override
    public final WritableByteChannel openWritableChannel(long j) {
        try {
            if (this.uri == null) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("_display_name", this.name);
                contentValues.put("mime_type", this.mimeType);
                contentValues.put("_size", Long.valueOf(j));
                long j3 = this.modifiedTime;
                if (j3 != Long.MIN_VALUE) {
                    contentValues.put("date_modified", Long.valueOf(j3));
                }
                byte mediaTypeOf = MediaUtils.mediaTypeOf(this.mimeType);
                Uri contentUriFor = Build.VERSION.SDK_INT >= 29 ? contentUriFor(mediaTypeOf, "external_primary") : contentUriFor(mediaTypeOf, "external");
                // The insert result becomes this item's Uri, so later calls reuse the row instead
                // of inserting another.
                if ((this.uri = getResolver().insert(contentUriFor, contentValues)) == null) {
                    throw new IOException("Create Failed.");
                }
            }
            // Metadata is marked stale before opening, so getLength re-queries even if the write
            // channel then fails to open.
            this.dirty = true;
            try {
                // openWriteChannel() can throw an IOException without declaring it
                if (false) {
                    throw (IOException) null;
                }
                return openWriteChannel();
            } catch (IOException unused) {
                // Fallback when the descriptor cannot be opened: a resolver output stream, using
                // its FileChannel when it is a FileOutputStream.
                OutputStream openOutputStream = getResolver().openOutputStream(this.uri);
                if (openOutputStream == null) {
                    throw new IOException("Open failed.");
                }
                if (openOutputStream instanceof FileOutputStream) {
                    return ((FileOutputStream) openOutputStream).getChannel();
                }
                return Channels.newChannel(openOutputStream);
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    public final ParcelFileDescriptor openDescriptor(String str, ProgressCallback progressCallback) {
        try {
            ContentResolver resolver = getResolver();
            Uri uri = this.uri;
            CancellationSignal cancellationSignal = null;
            // instanceof is false for null, so a missing callback means no cancellation signal.
            if (progressCallback instanceof ProgressCallback) {
                cancellationSignal = progressCallback.signal;
            }
            return resolver.openFileDescriptor(uri, str, cancellationSignal);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Throws any Throwable, checked or not, without a throws clause; the declared RuntimeException
     * return type lets callers write throw sneakyThrow(...).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
