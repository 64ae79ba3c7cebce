/*
 * Serves files from the application's mounted file systems through a plain content Uri. Each call
 * turns the Uri path into a FileNode via the file system manager and then acts on it. query
 * returns a MatrixCursor with one row for the file itself, or one row per visible child when the
 * Uri names a directory; includeFile fills each row. openFile hands back a descriptor and may
 * first swap the file for a JPEG conversion when it is read. The executor is created in onCreate,
 * used only by the pre-O open path, and shut down in shutdown.
 */
package com.lorsalor.nmi.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.lanmebex.nexususb.NexusUsbApplication;

import storage.file.FileNode;
import storage.file.LocalFileHandle;

import app.log.LogUtil;

import app.media.metadata.BaseExtractor;
import app.media.metadata.MediaEntry;
import app.media.metadata.MetaFileTypes;

import io.pipe.ProgressCallback;

import app.storage.docs.ProxyFileDescriptors;

import app.util2.AppUtils;

import util.tasks.NamedThreadFactory;

import app.profile.ProfileUtils;

import utils.Preconditions;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * Serves files of the mounted file systems.  The Uri path, without its leading slash, is resolved
 * as a file path by the file system manager.
 */
public class ImporterContentProvider extends ContentProvider {

    /**
     * Passed through ProfileUtils.xorDecode to give the tag argument logged with every IOException
     * this provider catches.
     */
    public static final byte[] logTagBytes =
        {28, -57, 37, -59, 39, -34, 48, -40, 22, -59, 59, -34, 48, -60, 33, -6, 39, -59, 35, -61, 49, -49, 39};
    /**
     * Columns used by query when the caller passes a null projection.
     */
    public static final String[] defaultProjection = new String[]{
            OpenableColumns.DISPLAY_NAME,
            OpenableColumns.SIZE,
            DocumentsContract.Document.COLUMN_LAST_MODIFIED};

    /**
     * Pool that backs the descriptors AppUtils.openFileDescriptor opens on devices older than
     * Android O. It is assigned in onCreate, so it is null before that runs.
     */
    public ThreadPoolExecutor executor;

    @Override
    public boolean onCreate() {
        // There are three core threads, the maximum is also three and the queue is unbounded, so a
        // fourth concurrent open waits in the queue rather than getting a new thread.
        executor = new ThreadPoolExecutor(3, 3,
                5L, TimeUnit.MINUTES,
                new LinkedBlockingQueue<>(),
                new NamedThreadFactory("NexusDocumentProvider", 4));
        // Lets even the core threads end after five idle minutes, so an unused provider holds no
        // threads.
        executor.allowCoreThreadTimeOut(true);
        return true;
    }

    /**
     * Resolves a Uri to a file; for example a Uri path of "/usb/a.jpg" becomes the file path
     * "usb/a.jpg".
     */
    public FileNode getFileForUri(Uri uri) throws FileNotFoundException {
        Context context = getContext();
        String filePath = uri.getPath().substring(1);//Strip off the leading slash
        FileNode file = ((NexusUsbApplication) context.getApplicationContext()).getFileSystemManager().resolveFile(filePath);
        return file;
    }

    @Override
    public String getType(Uri uri) {
        // Stays null when the file cannot be resolved, so callers get a null MIME type rather than
        // an exception.
        String type = null;
        try {
            FileNode file = getFileForUri(uri);
            type = Preconditions.getMimeType(file, getContext());
        } catch (FileNotFoundException e) {
            logIoException(e);
        }
        return type;
    }

    public static void logIoException(IOException e) {
        Level defaultLevel = LogUtil.defaultLevel;
        LogUtil.log(Level.INFO, ProfileUtils.xorDecode(logTagBytes), null, e);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Delegates with a null signal, so no ProgressCallback is built on the pre-O path.
        return openFile(uri, mode, null);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode, CancellationSignal signal) throws FileNotFoundException {
        FileNode file = getFileForUri(uri);
        // A directory is rejected with IllegalArgumentException rather than FileNotFoundException.
        if (file.isDirectory()) {
            throw new IllegalArgumentException("Can not open directory: " + file.getPath());
        }
        ParcelFileDescriptor pd = null;
        try {
            // The JPEG substitution applies only to mode "r", so writes always go to the original
            // file.
            if ("r".equals(mode)) {
                String name = file.getName();
                if (Preconditions.needsJpegConversion(getContext(), name)) {
                    file = Preconditions.toJpegFile(getContext(), file);
                }
            }
            // From Android O the descriptor comes from ProxyFileDescriptors; older versions go
            // through AppUtils with this provider's executor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                pd = ProxyFileDescriptors.openProxyDescriptor(getContext(), file, mode, signal);
            } else {
                ProgressCallback callback = null;
                // A callback is built only when the caller supplied a cancellation signal.
                if (signal != null) {
                    callback = new ProgressCallback(signal);
                }
                pd = AppUtils.openFileDescriptor(file, mode, callback, executor);
            }
        } catch (IOException e) {
            logIoException(e);
            // Rethrows as the FileNotFoundException that openFile is declared to throw, keeping
            // the IOException as its cause.
            throw (FileNotFoundException) new FileNotFoundException(e.getMessage()).initCause(e);
        }
        return pd;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // One row is reported once delete() returns without throwing; an IOException leaves the
        // count at 0.
        int deleted = 0;
        try {
            FileNode file = getFileForUri(uri);
            file.delete();
            deleted = 1;
        } catch (IOException e) {
            logIoException(e);
        }
        return deleted;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserting is not supported; callers always get null.
        return null;
    }

    /**
     * Adds one row describing file, with values placed in the same order as projection. Hidden
     * files add no row at all.
     */
    public void includeFile(MatrixCursor result, FileNode file, String[] projection) {
        if (!file.isHidden()) {
            Object[] values = new Object[projection.length];
            int index = 0;
            BaseExtractor extractor = null;
            // Columns are matched by reference, which works because query interns every projection
            // entry first; a column this method does not know stays null in the row.
            for (String column : projection) {
                if (column == OpenableColumns.DISPLAY_NAME) {
                    Context context = getContext();
                    Boolean cachedFlag = Preconditions.cachedFlag;
                    String displayName = file.getName();
                    if (file instanceof LocalFileHandle) {
                        //Files in the external cache drop the part from '^' up to the extension
                        int caretIndex = displayName.indexOf('^');
                        // The rename applies only to local files whose parent directory is the
                        // app's external cache directory; for example "photo^x1.jpg" there is
                        // shown as "photo.jpg".
                        if (caretIndex >= 0 && ((LocalFileHandle) file).file.getParentFile().equals(context.getExternalCacheDir())) {
                            displayName = displayName.substring(0, caretIndex) + displayName.substring(displayName.indexOf('.', caretIndex));
                        }
                    }
                    values[index] = displayName;
                } else if (column == OpenableColumns.SIZE) {
                    values[index] = file.getLength();
                } else if (column == DocumentsContract.Document.COLUMN_LAST_MODIFIED) {
                    values[index] = file.getLastModified();
                } else if (column == DocumentsContract.Document.COLUMN_MIME_TYPE) {
                    values[index] = Preconditions.getMimeType(file, getContext());
                } else if (column == BaseColumns._ID) {
                    values[index] = file.getId();
                } else if (column == MediaStore.MediaColumns.DATA) {
                    // Only local files get a filesystem path; for any other file this column stays
                    // null.
                    if (file instanceof LocalFileHandle) {
                        values[index] = file.getPath();
                    }
                } else if (column == MediaStore.Images.Media.DATE_TAKEN) {
                    // The extractor is built lazily, at most once per row, and both DATE_TAKEN and
                    // ORIENTATION share it. createThumbnail runs before any value is read from it.
                    if (extractor == null) {
                        MediaEntry mediaEntry = MetaFileTypes.createFile(file, getContext());
                        if (mediaEntry instanceof BaseExtractor) {
                            extractor = (BaseExtractor) mediaEntry;
                            extractor.createThumbnail(getContext());
                        }
                    }
                    //Files without media metadata have no value
                    values[index] = extractor == null ? null : extractor.getTimestamp();
                } else if (column == MediaStore.Images.Media.ORIENTATION) {
                    if (extractor == null) {
                        MediaEntry mediaEntry = MetaFileTypes.createFile(file, getContext());
                        if (mediaEntry instanceof BaseExtractor) {
                            extractor = (BaseExtractor) mediaEntry;
                            extractor.createThumbnail(getContext());
                        }
                    }
                    // A file whose media entry is not a BaseExtractor gets no rotation value.
                    values[index] = extractor == null ? null : extractor.getResult().info.getRotation();
                }
                // Advances for every column, including unknown ones, so values stay aligned with
                // projection.
                index++;
            }
            result.addRow(values);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor= null;
        try {
            FileNode file = getFileForUri(uri);
            // The caller's projection array is interned in place, which changes that array.
            if (projection != null) {
                //Columns are compared by identity
                for (int col=0; col < projection.length; col++) {
                    projection[col] = projection[col].intern();
                }
            } else {
                projection = defaultProjection;
            }
            // A directory produces one row per visible child; any other file produces at most one
            // row for itself.
            MatrixCursor result = new MatrixCursor(projection);
            if (file.isDirectory()) {
                for (FileNode child : file.getChildren()) {
                    includeFile(result, child, projection);
                }
            } else {
                String name = file.getName();
                // The single-file row describes the JPEG conversion when one is needed, which
                // matches what openFile serves in mode "r".
                if (Preconditions.needsJpegConversion(getContext(), name)) {
                    file = Preconditions.toJpegFile(getContext(), file);
                }
                includeFile(result, file, projection);
            }
            cursor = result;
        } catch (IOException e) {
            logIoException(e);
        }

        // Null when resolving the file or listing its children fails.
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates are not supported; this always reports 0 rows changed.
        return 0;
    }

    @Override
    public void shutdown() {
        super.shutdown();
        // The pool rejects new tasks from this point, but tasks already queued still run.
        executor.shutdown();
    }
}
