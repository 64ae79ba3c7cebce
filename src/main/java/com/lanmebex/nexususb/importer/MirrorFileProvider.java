/*
 * Exposes nodes of the mounted file systems through a content provider whose URI path is
 * /volume/segments. The query method reports display name and size, delete removes the source
 * node, and insert and update are refused. On Android O and later openFile hands out a proxy
 * descriptor over the node. Before O it copies the node into a mirror under the cache directory
 * and keeps a 16-byte meta file beside each copy, holding the node's and the copy's last-modified
 * times. A cached copy is reused only while the node's last-modified time equals the stored one,
 * and writable opens schedule a delayed task on one lazily created thread.
 */
package com.lanmebex.nexususb.importer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import com.lorsalor.fs.IFileSystem;
import com.lanmebex.nexususb.NexusUsbApplication;

import app.util2.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Queue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.storage.docs.ProxyFileDescriptors;
import app.task2.TaskRunnable;
import events.EventBus;
import media.metadata.FileTypeDetector;
import storage.file.FileLookup;
import storage.file.FileNode;
import util.tasks.NamedThreadFactory;
import app.pipe.BufferPool;
import app.pipe.BufferPipe;
import app.pipe.ChannelRegion;
import app.pipe.ExecutorPipe;

/**
 * Serves files from the mounted file systems to other apps.<br>
 * Before Android O the files are mirrored into the cache.
 */
public class MirrorFileProvider extends ContentProvider {
    /**
     * Columns used by query when the caller passes a null projection, in this order.
     */
    public static final String[] DEFAULT_PROJECTION = {
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_SIZE
    };

    /** Buffers reused when copying into the cache. */
    public final BufferPool bufferPool = new BufferPool(3, false);
    /**
     * Suffix appended to a cache file's name to form its meta file, as used by metaFileOf.
     */
    final static String META_EXT = ".meta";
    /** Reuse the scheduled tasks. */
    public ScheduledExecutorService syncExecutor;

    /**
     * Default constructor
     */
    public MirrorFileProvider() {
    }

    /**
     * Assert the authority matches
     *
     * @param info Provider info
     */
    @Override
    public final void attachInfo(final Context context, final ProviderInfo info) {
        // The superclass stores the info first. Attachment then fails unless the manifest entry
        // declares grantUriPermissions and exactly this authority, so a misdeclared provider is
        // rejected when it is attached rather than when it serves a request.
        super.attachInfo(context, info);

        // Sanity check our security
        if (!info.grantUriPermissions) {
            throw new SecurityException("Provider must grant uri permissions");
        }

        if (!"com.lorsalor.ume.mirror".equals(info.authority)) {
            throw new IllegalArgumentException(
                    "Authority must be com.lorsalor.ume.mirror");
        }
    }

    /**
     * Not supported
     *
     * @param values Ignored
     * @throws UnsupportedOperationException always
     */
    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public final boolean onCreate() {
        // Nothing is set up here: the mirror directories are created by cacheFileFor and the sync
        // executor by scheduleSync, both on first use.
        return true;
    }

    /**
     * Builds a single-row cursor for the node at the URI and supports only the display name and
     * size columns. Any other requested column is dropped, so the cursor can have fewer columns
     * than requested, and a projection naming neither yields a row with zero columns.
     */
    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            FileNode node = resolveNode(uri);
            // An unresolvable node and any I/O error, including the FileNotFoundException thrown
            // by resolveNode, both give a null cursor rather than an exception.
            if (node == null) {
                return null;
            }
            if (projection == null) {
                projection = DEFAULT_PROJECTION;
            }
            String[] cols = new String[projection.length];
            Object[] values = new Object[projection.length];
            // i counts the recognised columns and is also the write index, so cols and values stay
            // packed at the front of their arrays.
            int i = 0;

            for (String col : projection) {
                if (DocumentsContract.Document.COLUMN_DISPLAY_NAME.equals(col)) {
                    cols[i] = DocumentsContract.Document.COLUMN_DISPLAY_NAME;
                    values[i++] = node.getName();
                } else if (DocumentsContract.Document.COLUMN_SIZE.equals(col)) {
                    cols[i] = DocumentsContract.Document.COLUMN_SIZE;
                    values[i++] = node.getLength();
                }
            }

            // Copy into a new array without the trailing nulls
            String cols2[] = new String[i];
            // For projection {_size, title}, only _size matches, i ends at 1, and the one-element
            // arrays hold just the node's length.
            System.arraycopy(cols, 0, cols2, 0, i);
            Object values2[] = new Object[i];
            System.arraycopy(values, 0, values2, 0, i);

            // The capacity hint of 1 matches the single row added next.
            final MatrixCursor cursor = new MatrixCursor(cols2, 1);
            cursor.addRow(values2);
            return cursor;
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public final String getType(Uri uri) {
        // The MIME type is derived from the last path segment, the file name, without resolving
        // the node.
        return FileTypeDetector.getMimeType(uri.getLastPathSegment());
    }

    @Override
    public final ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException {
        // Delegates with no cancellation signal.
        return openFile(uri, mode, null);
    }

    @Override
    public final ParcelFileDescriptor openFile(final Uri uri, final String mode,
                                               final CancellationSignal signal) throws FileNotFoundException {
        ParcelFileDescriptor ret;
        FileNode node = resolveNode(uri);
        // From O the node is served through a proxy descriptor and I/O errors are rethrown as
        // FileNotFoundException; earlier versions use the cache mirror in the else branch.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            try {
                ret = ProxyFileDescriptors.openProxyDescriptor(getContext(), node, mode,
                        signal);
            } catch (IOException ioe) {
                throw new FileNotFoundException(ioe.getMessage());
            }
        } else {
            // The mode string is turned into ParcelFileDescriptor flags, used both to open the
            // cache copy and to decide whether a sync task is needed.
            int modeFlags = AppUtils.getModeFlags(mode);
            final File cacheFile = cacheFileFor(uri);
            try {
                final File metaFile = metaFileOf(cacheFile);


                boolean syncNeeded;
                // A fresh copy is needed when the cache file or its meta file is missing, or when
                // the meta file is not exactly two longs (16 bytes).
                syncNeeded = !cacheFile.exists() || !metaFile.exists()
                        || metaFile.length() != 16L;
                if (!syncNeeded) {
                    // The first long is the node's last-modified time at the last sync, and any
                    // difference, earlier or later, forces a new copy. The second long, the cache
                    // file's time, is not consulted here.
                    ByteBuffer bb = readMeta(metaFile);
                    long nodeLastModified = bb.getLong();
                    syncNeeded = node.getLastModified() != nodeLastModified;
                }

                if (syncNeeded) {
                    syncFile(node, cacheFile, metaFile);
                }
            } catch (IOException e) {
                // Any I/O failure while checking or copying surfaces as FileNotFoundException, the
                // only checked exception openFile may throw.
                throw new FileNotFoundException("Sync failed: " + uri.getEncodedPath());
            }

            // The caller receives the cache copy, not the node, so its writes land in the cache
            // file.
            ret = ParcelFileDescriptor.open(cacheFile, modeFlags);
            // Only writable opens schedule a TaskRunnable, given the node, the cache file and the
            // open descriptor; it runs once, about a second later, on the sync thread.
            if (modeFlags != ParcelFileDescriptor.MODE_READ_ONLY) {
                scheduleSync(new TaskRunnable(this, node, cacheFile, ret.getFileDescriptor(), 10));
            }
        }
        return ret;
    }

    @Override
    public final int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        // Returns 1 when the source node was deleted and 0 otherwise, including on any I/O error.
        int count = 0;

        try {
            boolean success = true;


            // Before O the cache copy is removed first. If that deletion fails, for example
            // because no copy was ever made, the source node is left untouched and 0 is returned.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                File cacheFile = cacheFileFor(uri);
                success = cacheFile.delete();
                if (success) {
                    // The meta file's delete result is ignored; only the cache file's deletion
                    // decides success.
                    metaFileOf(cacheFile).delete();
                }
            }

            if (success) {
                // delete the source file
                FileNode node = resolveNode(uri);
                node.delete();
                // count becomes 1 once node.delete returns without throwing.
                count = 1;
            }
        } catch (IOException e) {
            // ignore
        }
        return count;
    }

    @Override
    public final int update(final Uri uri, final ContentValues values, final String selection,
                            final String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    public static File metaFileOf(File cacheFile) {
        // The meta file sits beside its cache file, so cache/mirror/usb1/a.jpg gives
        // cache/mirror/usb1/a.jpg.meta.
        return new File(cacheFile.getParentFile(), cacheFile.getName() + META_EXT);
    }

    /** src to dst */
    public final void copyChannel(FileChannel src, FileChannel dst)
            throws IOException {
        // Copies all of src, from position 0 to its size, into dst chunk by chunk. It uses an
        // ExecutorPipe built over that region, the shared buffer pool and the event bus executor,
        // and loops until take returns END.
        BufferPipe chunks = null;
        try {
            chunks = new ExecutorPipe(bufferPool, new ChannelRegion(src,
                    0L, src.size()), EventBus.getExecutor());

            ByteBuffer chunk;
            while ((chunk = chunks.take()) != BufferPipe.END) {
                // Each chunk arrives positioned after its filled bytes; flip limits it to those
                // bytes for dst.write.
                chunk.flip();
                dst.write(chunk);
                // Return the buffer to the pool while it has room
                if (chunk != BufferPipe.END) {
                    BufferPool pool = chunks.pool;
                    Queue<ByteBuffer> buffers = pool.free;
                    // A written buffer is cleared and returned to the free queue only while the
                    // queue holds fewer than the pool's capacity; otherwise it is dropped.
                    if (buffers.size() < pool.capacity) {
                        chunk.clear();
                        buffers.add(chunk);
                    }
                }
            }
        } finally {
            // The pipe is closed whether the copy finishes or throws.
            AppUtils.closeQuietly(chunks);
        }
    }

    /**
     * Maps the encoded URI path onto a file under cacheDir/mirror, one directory per segment. For
     * example, /usb1/DCIM/a.jpg splits into "", usb1, DCIM and a.jpg, giving directory
     * cache/mirror/usb1/DCIM and file a.jpg. Percent escapes stay in the names because the encoded
     * path is used.
     */
    public final File cacheFileFor(Uri uri) {
        String[] paths = uri.getEncodedPath().split("/");
        for (int i = 1; i < paths.length; ++i) {
            // A . or .. segment is rejected with IllegalArgumentException, so every segment names
            // a child of the previous directory.
            if (".".equals(paths[i]) || "..".equals(paths[i])) {
                throw new IllegalArgumentException("Invalid path segment: " + uri.getEncodedPath());
            }
        }
        File parent = new File(getContext().getCacheDir(), "mirror");
        // Skip the leading empty segment and build the parent directories
        for (int i = 1; i < paths.length - 1; ++i) {
            String name = paths[i];
            parent = new File(parent, name);
        }
        if (!parent.exists()) {
            // Missing parent directories are created here, so callers can open the returned file
            // for writing directly.
            parent.mkdirs();
        }
        return new File(parent, paths[paths.length - 1]);
    }

    /**
     * Resolves the uri to a file node
     *
     * @param uri Uri
     * @return The FileNode or null
     */
    public final FileNode resolveNode(Uri uri) throws FileNotFoundException {
        // First resolve the volume then the path
        NexusUsbApplication app = (NexusUsbApplication) getContext().getApplicationContext();
        // Segment 1 of the encoded path names the volume and the rest form the path inside that
        // file system. For /usb1/DCIM/a.jpg the volume is usb1 and FileLookup.find receives {DCIM,
        // a.jpg}.
        String path = uri.getEncodedPath();
        // 0 will be ""
        String paths[] = path.split("/");
        String volName = paths[1];
        IFileSystem fileSystem = app.getFileSystemManager().findFileSystemByVolume(volName);
        // An unknown volume is reported as FileNotFoundException, while a path missing inside a
        // known volume is left to FileLookup.find, whose result may be null.
        if (fileSystem == null) {
            throw new FileNotFoundException("FileSystem not found " + path);
        }


        // A URI naming only the volume, such as /usb1, gives an empty segment array.
        String fsPaths[] = new String[paths.length - 2];
        System.arraycopy(paths, 2, fsPaths, 0, fsPaths.length);
        try {
            return FileLookup.find(fileSystem.getRoot(), fsPaths);
        } catch (IOException e) {
            // Only I/O errors from getRoot or the lookup arrive here, and the message keeps the
            // whole path.
            throw new FileNotFoundException("Getting Root: " + path);
        }
    }

    /**
     * The executor is created lazily under the provider's lock, so concurrent openFile calls share
     * one thread. The task is scheduled outside the lock with a one-second delay.
     */
    public final void scheduleSync(TaskRunnable sync) {
        ScheduledExecutorService service = null;
        synchronized (this) {
            if (syncExecutor == null) {
                syncExecutor = Executors.newSingleThreadScheduledExecutor(
                        new NamedThreadFactory("MirrorProviderSync", 5));
            }
            service = syncExecutor;
        }

        service.schedule(sync, 1, TimeUnit.SECONDS);
    }

    /**
     * Load this file into the cache.
     *
     * @param file  File to load
     * @param cacheFile Cache file that receives the copy
     * @param metaFile  Stores two longs: the file's lastModified and the cache file's lastModified
     * @throws IOException if copying fails
     */
    public final void syncFile(FileNode file, File cacheFile, File metaFile) throws IOException {
        // Copies the node's contents over the cache file, then rewrites the meta file. The
        // interned absolute path serves as a per-file lock: syncs of the same cache file run one
        // at a time, while syncs of different files can run in parallel.
        FileChannel in = null;
        FileChannel out = null;
        synchronized ((cacheFile.getAbsolutePath().intern())) {
            try {
                in = file.openReadChannel();
                // FileOutputStream truncates any previous copy before the new bytes are written.
                out = new FileOutputStream(cacheFile).getChannel();

                copyChannel(in, out);
            } finally {
                // close streams
                AppUtils.closeQuietly(in);
                AppUtils.closeQuietly(out);
            }
            // writeMeta runs after both channels are closed, so the recorded cache-file time
            // reflects the finished copy. If the copy throws, the meta file is not rewritten and
            // the next open syncs again.
            writeMeta(file, cacheFile, metaFile);
        }
    }

    public static ByteBuffer readMeta(final File metaFile) throws IOException {
        // Reads up to 16 bytes and flips the buffer so the caller reads from the start. openFile
        // calls this only after checking that the meta file is exactly 16 bytes long.
        ByteBuffer buffer = ByteBuffer.allocateDirect(16);
        FileChannel ch = null;
        try {
            ch = new FileInputStream(metaFile).getChannel();
            ch.read(buffer);
        } finally {
            AppUtils.closeQuietly(ch);
        }
        buffer.flip();
        return buffer;
    }

    public static void writeMeta(final FileNode file, final File cacheFile,
                                  final File metaFile) throws IOException {
        // Writes the node's last-modified time and then the cache file's, each as a big-endian
        // long (ByteBuffer's default order), 16 bytes in all.
        long lastModified = cacheFile.lastModified();
        ByteBuffer buffer = ByteBuffer.allocateDirect(16);
        buffer.putLong(file.getLastModified());
        buffer.putLong(lastModified);
        buffer.flip();
        FileChannel out = null;
        try {
            out = new FileOutputStream(metaFile).getChannel();
            out.write(buffer);
        } finally {
            AppUtils.closeQuietly(out);
        }
    }
}
