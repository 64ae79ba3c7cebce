/*
 * A storage-access entry backed by a java.io.File inside a SafVolume: existence, size, directory
 * state, reads and descriptors come straight from the file. Children are built by appending a name
 * to both the entry path and the File. The id and last-modified time are cached in fields after
 * first use, with a shared static metadataCache supplying the id.
 */
package app.storage.docs;

import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import androidx.emoji2.text.x_2;

import app.util2.AppUtils;

import support.ErrorReporter;

import storage.file.FileHolder;
import storage.file.LocalFileHandle;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class LocalFile extends AbstractSafEntry implements FileHolder {
    /**
     * Static, so one instance serves every LocalFile.
     */
    public static ErrorReporter metadataCache = new ErrorReporter(8);
    public long cachedLastModified;
    public long cachedStorageId;
    public File file;

    public LocalFile(SafVolume safVolume, AbstractSafEntry safEntry, String str, File file) {
        super(safVolume, safEntry, str);
        // -1 and Long.MIN_VALUE mark the id and the time as not yet loaded.
        this.cachedStorageId = -1L;
        this.cachedLastModified = Long.MIN_VALUE;
        this.file = file;
    }

    @Override
    public final AbstractSafEntry createChild(String str) {
        return new LocalFile((SafVolume) this.fileSystem, this, resolveChildPath(str), new File(this.file, str));
    }

    @Override
    public final boolean exists() {
        return this.file.exists();
    }

    @Override
    public final FileDescriptor getFileDescriptor() throws IOException {
        return LocalFileHandle.fileDescriptorOf(this.file);
    }

    @Override
    public final long getId() {
        long j = this.cachedStorageId;
        // One cache load fills both cached fields, so a later getLastModified returns the loaded
        // time instead of reading the file.
        if (j == -1) {
            x_2 metadata = metadataCache.load(this);
            this.cachedStorageId = metadata.a;
            this.cachedLastModified = metadata.b;
            return this.cachedStorageId;
        }
        return j;
    }

    @Override
    public final long getLastModified() {
        if (this.cachedLastModified == Long.MIN_VALUE) {
            // Read once and then kept; later changes to the file are not seen by this object.
            this.cachedLastModified = getFile().lastModified();
        }
        return this.cachedLastModified;
    }

    @Override
    public final long getLength() {
        return this.file.length();
    }

    @Override
    public final ParcelFileDescriptor openDocument(String str, CancellationSignal cancellationSignal) throws FileNotFoundException {
        // The mode string, such as "r" or "rw", is converted to ParcelFileDescriptor flags, and
        // the file is opened directly.
        return ParcelFileDescriptor.open(this.file, AppUtils.getOpenModeFlags(str));
    }

    @Override
    public final void setName(String str) throws IOException {
        // The parent class renames first; only if that returns normally is the File repointed to
        // the new name in the same directory.
        super.setName(str);
        this.file = new File(this.file.getParentFile(), str);
    }

    @Override
    public final boolean isDirectory() {
        return this.file.isDirectory();
    }

    public final FileChannel openReadChannel() {
        try {
            return new FileInputStream(this.file).getChannel();
        } catch (Throwable th) {
            // A FileNotFoundException escapes unchecked.
            throw sneakyThrow(th);
        }
    }

    @Override
    public final File getFile() {
        return this.file;
    }

    @Override
    public final Uri getUri() {
        // On API 24 and later, a content Uri comes from the application helper, since file Uris
        // handed to other apps are rejected there; older releases use a plain file Uri.
        return Build.VERSION.SDK_INT >= 24
                ? com.lanmebex.nexususb.importer.NexusUsbImporterApplication.toContentUri(((SafVolume) this.fileSystem).context, this.file)
                : Uri.fromFile(this.file);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
