/*
 * Exposes the mounted file systems to the Storage Access Framework as roots and documents, with
 * document IDs being the file URI strings that FileSystemManager produces and resolves. queryRoots
 * lists one root per distinct usable file system, and queryDocument and queryChildDocuments
 * describe files through includeFile. includeFile's flags decide which of openDocument,
 * createDocument, deleteDocument, moveDocument and openDocumentThumbnail the system offers.
 * onCreate registers the provider as a file system listener so the roots are refreshed after each
 * change, and shutdown removes that registration and stops the executor.
 */
package com.lorsalor.nmi.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import com.lorsalor.fs.IFileSystem;
import com.lanmebex.nexususb.FileSystemListener;
import com.lanmebex.nexususb.FileSystemManager;
import com.lanmebex.nexususb.NexusUsbApplication;
import com.lanmebex.nexususb.importer.NexusUsbImporterApplication;
import com.lanmebex.nexususb.importer.R;

import app.media.image.BitmapDecoder;

import events.EventBus;

import storage.file.FileHolder;
import storage.file.FileNode;

import media.metadata.FileTypeDetector;
import media.metadata.ImageInfoWrapper;

import app.log.LogUtil;

import app.media.metadata.BaseExtractor;
import app.media.metadata.BitmapRequest;
import app.media.metadata.MediaEntry;
import app.media.metadata.MetaFileTypes;

import filecopy.FileOperationBatch;
import filecopy.JobType;

import io.pipe.ProgressCallback;

import app.storage.docs.ProxyFileDescriptors;
import storage.RootType;
import app.storage.docs.StorageVolume2;

import app.util2.AppUtils;

import util.tasks.DirectExecutor;
import util.tasks.NamedThreadFactory;

import app.profile.ProfileUtils;

import utils.Preconditions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

public class ImporterDocumentsProvider extends DocumentsProvider
        implements FileSystemListener {

    /**
     * Passed through ProfileUtils.xorDecode to give the tag argument for the IOException logged in
     * openDocument.
     */
    public static final byte[] logTagBytes =
        {28, -57, 37, -59, 39, -34, 48, -40, 17, -59, 54, -33, 56, -49, 59, -34, 38, -6, 39, -59, 35, -61, 49, -49, 39, -39};
    /**
     * Pool for the pre-O descriptor path in openDocument. It is created in onCreate and shut down
     * in shutdown.
     */
    public ThreadPoolExecutor executor;

    static {
        //Reading the separator initializes FileNode along with this class
        String separator = FileNode.SEPARATOR;
    }

    /**
     * Default root projection.
     */
    public static final String[] rootProjection = new String[]{
            DocumentsContract.Root.COLUMN_ROOT_ID,
            DocumentsContract.Root.COLUMN_FLAGS,
            DocumentsContract.Root.COLUMN_ICON,
            DocumentsContract.Root.COLUMN_TITLE,
            DocumentsContract.Root.COLUMN_DOCUMENT_ID,
            DocumentsContract.Root.COLUMN_AVAILABLE_BYTES,
            DocumentsContract.Root.COLUMN_SUMMARY};

    /**
     * Columns used for document queries when the caller passes a null projection.
     */
    public static final String[] documentProjection = new String[]{
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_LAST_MODIFIED,
            DocumentsContract.Document.COLUMN_FLAGS,
            DocumentsContract.Document.COLUMN_SIZE
    };

    /**
     * A document ID is the URI string from FileSystemManager.getUriString, so the same manager
     * resolves it back to a file.
     */
    public FileNode resolveFile(String id) throws FileNotFoundException {
        FileSystemManager fileSystemManager = ((NexusUsbImporterApplication) getContext().getApplicationContext()).getFileSystemManager();
        FileNode file =  fileSystemManager.resolveFile(id);
        return file;
    }

    @Override
    public boolean onCreate() {
        // Three threads at most, an unbounded queue, and idle threads that end after five minutes.
        executor = new ThreadPoolExecutor(3, 3,
                5L, TimeUnit.MINUTES,
                new LinkedBlockingQueue<Runnable>(),
                new NamedThreadFactory("NexusDocumentProvider", 4));
        executor.allowCoreThreadTimeOut(true);

        NexusUsbImporterApplication application = (NexusUsbImporterApplication) getContext().getApplicationContext();
        // Registering here is what makes onFileSystemChanged fire; shutdown removes the
        // registration.
        application.getFileSystemManager().addListener(this);
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) throws FileNotFoundException {
        // RowBuilder.add with a column name ignores columns that are not in the projection, so
        // every row below can add all of its values whatever the caller asked for.
        final MatrixCursor result = new MatrixCursor(projection == null ? rootProjection : projection);

        IFileSystem prev = null;

        NexusUsbApplication application = (NexusUsbImporterApplication) getContext().getApplicationContext();
        if (application != null) {
            RootType[] roots = RootType.values();

            for (RootType root : roots) {
                // One file system is looked up for each RootType, using the constant's ordinal as
                // the slot.
                IFileSystem fileSystem = application.fileSystemManager.getFileSystem(root.ordinal());
                boolean isReADY = NexusUsbImporterApplication.initialized;
                // Empty slots and StorageVolume2 file systems are never listed as roots.
                if ((fileSystem == null) || (fileSystem instanceof StorageVolume2)) {
                    continue;
                }
                // Only a repeat of the immediately preceding file system is skipped; the same
                // instance in slots that are not adjacent would be listed twice.
                if (fileSystem == prev) {
                    continue;
                }

                MatrixCursor.RowBuilder row = result.newRow();
                // Every root is local-only and supports child checks; creating documents is
                // offered only on writable file systems.
                int flags = Root.FLAG_LOCAL_ONLY | Root.FLAG_SUPPORTS_IS_CHILD;
                if (!fileSystem.isReadOnly()) {
                    flags |= Root.FLAG_SUPPORTS_CREATE;
                }

                String title = fileSystem.getName();
                String rootId;
                try {
                    FileNode rootFile = fileSystem.getRoot();
                    // Any IOException here fails the whole roots query with FileNotFoundException,
                    // not just this one root.
                    rootId = FileSystemManager.getUriString(rootFile);
                    row.add(Root.COLUMN_AVAILABLE_BYTES, rootFile.getFreeSpace());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // Capacity is reported only from Android N; it is not in rootProjection,
                        // so a null projection drops it.
                        row.add(Root.COLUMN_CAPACITY_BYTES, rootFile.getTotalSpace());
                    }
                } catch (IOException e) {
                    throw new FileNotFoundException(e.getMessage());
                }
                // The root's own URI string serves as both its root ID and its top document ID.
                row.add(Root.COLUMN_ROOT_ID, rootId);
                row.add(Root.COLUMN_FLAGS, flags);
                row.add(Root.COLUMN_TITLE, title);
                row.add(Root.COLUMN_DOCUMENT_ID, rootId);
                row.add(Root.COLUMN_ICON, R.mipmap.launch);
                row.add(Root.COLUMN_SUMMARY, getContext().getString(R.string.app_name));
                prev = fileSystem;
            }
        }

        return result;
    }

    /**
     * Describes one file as a document row, deriving its flags from the file's permissions, its
     * type and whether it is read-only.
     */
    public void includeFile(final MatrixCursor result, FileNode file) throws IOException {
        String mimeType = Preconditions.getMimeType(file, getContext());

        int flags = 0;
        boolean readOnly = file.isReadOnly();
        // Moving is offered only from Android N, and only for writable files whose
        // hasPermission(4) check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && file.hasPermission(4) && !readOnly) {
            flags |= Document.FLAG_SUPPORTS_MOVE;
        }
        if (file.isDirectory()) {
            flags |= Document.FLAG_DIR_SUPPORTS_CREATE;
        } else {
            if (!readOnly) {
                flags |= Document.FLAG_SUPPORTS_WRITE;
            }
            // Only files whose detected type is 1, 2 or 4 advertise a thumbnail, which is what
            // openDocumentThumbnail can produce.
            byte fileType = MetaFileTypes.detectType(file);
            switch (fileType) {
                case 1:
                case 2:
                case 4: {
                    flags |= Document.FLAG_SUPPORTS_THUMBNAIL;
                    break;
                }
                default: {
                    //No thumbnail for other file types
                }
            }
        }
        // Deletion is offered for every document, including read-only ones.
        flags |= Document.FLAG_SUPPORTS_DELETE;

        String displayName = file.getName();
        boolean convertToJpeg = Preconditions.needsJpegConversion(getContext(), displayName);

        MatrixCursor.RowBuilder row = result.newRow();
        // A converted file is listed under its base name with ".JPG" appended, and it gets no size
        // because its original length does not match the converted data.
        if (convertToJpeg) {
            //Served as a JPEG conversion, so no size is reported
            displayName = FileTypeDetector.getBaseName(displayName) + ".JPG";
        } else {
            row.add(Document.COLUMN_SIZE, file.getLength());
        }
        // The URI string becomes the document ID that later calls pass back to resolveFile.
        row.add(Document.COLUMN_DOCUMENT_ID, FileSystemManager.getUriString(file));
        row.add(Document.COLUMN_DISPLAY_NAME, displayName);
        row.add(Document.COLUMN_MIME_TYPE, mimeType);
        row.add(Document.COLUMN_FLAGS, flags);

        row.add(Document.COLUMN_LAST_MODIFIED, file.getLastModified());
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        FileNode file = resolveFile(documentId);

        try {
            // A file that cannot be resolved fails here before any cursor is built.
            String[] columnNames = projection == null ? documentProjection : projection;
            MatrixCursor result = new MatrixCursor(columnNames);
            includeFile(result, file);
            return result;
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) throws FileNotFoundException {

        FileNode parent = resolveFile(parentDocumentId);
        String[] columnNames = projection == null ? documentProjection : projection;
        MatrixCursor result = new MatrixCursor(columnNames);
        try {
            FileNode[] children = parent.getChildren();
            // Every child gets a row, hidden ones included. One failing child aborts the whole
            // listing with FileNotFoundException.
            for (FileNode child : children) {
                includeFile(result, child);
            }
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
        return result;
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
        Context context = getContext();

        FileNode file = resolveFile(documentId);
        ParcelFileDescriptor pd = null;
        try {
            // The callback is used only by the pre-O AppUtils path.
            ProgressCallback callback = null;
            if (signal != null) {
                callback = new ProgressCallback(signal);
            }
            // Reads either get the JPEG conversion or, for a FileHolder, a direct read-only
            // descriptor on its backing file, which skips both proxy paths.
            if ("r".equals(mode)) {
                String name = file.getName();
                if (Preconditions.needsJpegConversion(context, name)) {
                    file = Preconditions.toJpegFile(context, file);
                } else if (file instanceof FileHolder) {
                    return ParcelFileDescriptor.open(((FileHolder) file).getFile(), ParcelFileDescriptor.MODE_READ_ONLY);
                }
            }
            // From Android O the descriptor comes from ProxyFileDescriptors; older versions use
            // AppUtils with this provider's executor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                pd = ProxyFileDescriptors.openProxyDescriptor(context, file, mode, signal);
            } else {
                pd = AppUtils.openFileDescriptor(file, mode, callback, executor);
            }
        } catch (IOException e) {
            Level defaultLevel = LogUtil.defaultLevel;
            LogUtil.log(Level.INFO, ProfileUtils.xorDecode(logTagBytes), null, e);
            // The IOException is logged and then rethrown as text only, so the original exception
            // is not attached as a cause.
            throw new FileNotFoundException(e.toString());
        }

        return pd;
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName)
            throws FileNotFoundException {
        FileNode parent = resolveFile(parentDocumentId);
        // Rejects names that are empty or null, that contain the FileNode separator, "/" or "\",
        // or that are "." or "..". This keeps the new document a direct child of the parent.
        if (displayName == null || displayName.isEmpty() || displayName.contains(FileNode.SEPARATOR)
                || displayName.indexOf('/') >= 0 || displayName.indexOf('\\') >= 0
                || ".".equals(displayName) || "..".equals(displayName)) {
            throw new FileNotFoundException("Invalid name: " + displayName);
        }

        try {
            FileNode file = parent.getChild(displayName);
            // A directory MIME type creates a directory. Any other type creates an empty file only
            // when none exists, so an existing file is returned unchanged and not truncated.
            if (Document.MIME_TYPE_DIR.equals(mimeType)) {
                file.mkdir();
            } else if (!file.exists()) {
                //Create the file because it does not exist
                file.openWriteChannel().close();

            }
            // The new document's ID is the child's URI string, which the caller uses in later
            // calls.
            String uriString = FileSystemManager.getUriString(file);
            return uriString;
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        Context context = getContext();
        Boolean cachedFlag = Preconditions.cachedFlag;
        FileSystemManager fileSystemManager =
                ((NexusUsbApplication) context.getApplicationContext()).getFileSystemManager();
        FileNode file = fileSystemManager.resolveFile(documentId);
        // Deletion runs as a DELETE job of a FileOperationBatch whose event bus is built on
        // DirectExecutor.INSTANCE.
        FileOperationBatch batch = new FileOperationBatch(new EventBus(DirectExecutor.INSTANCE));
        try {
            // A failure while adding the job surfaces as FileNotFoundException, and no event is
            // posted.
            batch.addJob(file, null, JobType.DELETE);
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
        // The callback is registered before the post so that it is in place when the batch is
        // dispatched.
        batch.listeners.add(Preconditions.fileCallback);
        batch.eventBus.post(batch);
    }

    @Override
    public String moveDocument(String sourceDocumentId, String sourceParentDocumentId, String targetParentDocumentId)
            throws FileNotFoundException {

        FileNode sourceFile = resolveFile(sourceDocumentId);
        FileNode parentFile = resolveFile(targetParentDocumentId);
        try {
            // The moved document keeps its original name under the target parent.
            FileNode file = parentFile.getChild(sourceFile.getName());
            // A false result from moveTo becomes a FileNotFoundException; the first catch below
            // rethrows it unchanged so the IOException branch does not wrap it a second time.
            if (!sourceFile.moveTo(file)) {
                throw new FileNotFoundException("Move Failed");
            }

            String targetUriString = FileSystemManager.getUriString(file);
            return targetUriString;

        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
    }

    @Override
    public String getDocumentType(String documentId) throws FileNotFoundException {
        // Uses the same MIME lookup as includeFile, so this type matches the one in the document's
        // row.
        return Preconditions.getMimeType(resolveFile(documentId), getContext());
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        //The document is the parent itself or lies below it at a separator boundary
        if (!documentId.startsWith(parentDocumentId)) {
            return false;
        }
        // For example, if the separator is "/", parent "usb/a" and document "usb/ab" share a
        // prefix, but the character after the prefix is "b", so the check is false.
        int length = parentDocumentId.length();
        // An ID equal to the parent counts as its child.
        boolean isChild = documentId.length() == length
                || parentDocumentId.endsWith(FileNode.SEPARATOR)
                || documentId.startsWith(FileNode.SEPARATOR, length);
        // A remainder such as "/../b" has a ".." segment and is refused even though the prefix
        // matches.
        if (isChild && hasDotSegment(documentId.substring(length))) {
            return false;
        }
        return isChild;
    }

    private static boolean hasDotSegment(String path) {
        // Splits on both "/" and "\", so a ".." segment is caught with either separator.
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decodes a thumbnail for the document, caches it as a WebP file in the cache directory
     * and returns a descriptor for that file.
     *
     * @param documentId the document to return.
     * @param sizeHint   hint of the optimal thumbnail dimensions.
     * @param signal     used by the caller to signal if the request should be
     *                   cancelled early.
     * @return a thumbnail for the requested document, or null if it has no image.
     */
    @Override
    public AssetFileDescriptor openDocumentThumbnail(String documentId, Point sizeHint, final CancellationSignal signal)
            throws FileNotFoundException {
        // An ID that cannot be resolved fails before any decoding starts.
        FileNode file = resolveFile(documentId);
        // Only media entries that are a BaseExtractor can give a thumbnail; anything else falls
        // through to the FileNotFoundException at the end.
        MediaEntry mediaEntry = MetaFileTypes.createFile(file, getContext());
        if (mediaEntry instanceof BaseExtractor) {
            BaseExtractor extractor = (BaseExtractor) mediaEntry;

            // createThumbnail must run before currentResult, and the DEFAULT result means no image
            // was found.
            extractor.createThumbnail(getContext());
            ImageInfoWrapper result = extractor.currentResult();
            if (result == ImageInfoWrapper.DEFAULT) {
                return null;
            }

            // The size hint and the image's rotation go into the request, so the decoded bitmap is
            // already sized and turned.
            BitmapRequest bitmapRequest = new BitmapRequest(getContext(),
                    sizeHint.x, sizeHint.y,
                    result.info.getRotation(), extractor.getSourceValue());
            BitmapDecoder decoder = new BitmapDecoder(result, bitmapRequest);
            try {
                // A null bitmap also ends at the FileNotFoundException below.
                Bitmap thumbnail = decoder.call();
                if (thumbnail != null) {
                    // The name is built from the hex hash of the ID and the file's modified time;
                    // for example a hash of 255 and a time of 1000 give "ff_1000.webp". A file
                    // with a new modified time therefore gets a new cache entry.
                    File cacheFile = new File(getContext().getCacheDir(), Integer.toHexString(documentId.hashCode())
                            + "_" + file.getLastModified() + ".webp");
                    // An existing cache file is reused as it is, although the bitmap has already
                    // been decoded by this point.
                    if (!cacheFile.exists()) {
                        FileOutputStream output = new FileOutputStream(cacheFile);
                        thumbnail.compress(Bitmap.CompressFormat.WEBP, 90, output);
                        output.close();
                    }
                    // The descriptor covers the whole cache file, starting at offset 0.
                    ParcelFileDescriptor pfd = ParcelFileDescriptor.open(cacheFile, ParcelFileDescriptor.MODE_READ_ONLY);
                    return new AssetFileDescriptor(pfd, 0, cacheFile.length());
                }
            } catch (IOException e) {
                throw new FileNotFoundException(documentId + " " + e);
            }
        }
        throw new FileNotFoundException(documentId);
    }

    @Override
    public void onFileSystemChanged(int change, IFileSystem fileSystem) {
        ContentResolver content = getContext().getContentResolver();
        // Any change notifies the roots Uri for this authority, so clients query the roots again.
        Uri notifyUri = DocumentsContract.buildRootsUri("com.lanmebex.nexususb.importer.documents");
        content.notifyChange(notifyUri, null);
    }

    @Override
    public void shutdown() {
        super.shutdown();
        NexusUsbApplication application = (NexusUsbImporterApplication) getContext().getApplicationContext();
        // Undoes the listener registration made in onCreate, then stops the executor.
        application.getFileSystemManager().removeListener(this);
        executor.shutdown();
    }
}
