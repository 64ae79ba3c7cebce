/*
 * Represents one document reached through a SafVolume, caching its modification time, size and
 * directory flag and refreshing them with fstat on a descriptor opened through the volume's
 * content resolver. fileSize doubles as a state marker: Long.MIN_VALUE means the entry does not
 * exist and -Long.MAX_VALUE means the size is unknown, which getLength and getLastModified then
 * fetch on demand. The id is a hash of the name mixed with the modification time.
 */
package app.storage.docs;

import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UriDocumentFile extends AbstractSafEntry {
    /**
     * Shared by every instance; the constructor resets it before each use.
     */
    public static final MessageDigest md5Digest;

    static {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            digest = null;
        }
        md5Digest = digest;
    }

    public long fileSize;
    public String mimeType;
    public final long pathHash;

    public UriDocumentFile(SafVolume fileSystem, AbstractSafEntry parent, String name, long lastModified,
                    long fileSize, String mimeType) {
        super(fileSystem, parent, name);
        // The inherited length field holds the modification time, not a size.
        this.length = lastModified;
        this.fileSize = fileSize;
        this.mimeType = mimeType;

        final MessageDigest digest = md5Digest;
        digest.reset();
        digest.update(name.getBytes());
        // The first 8 bytes of the MD5 digest, read big-endian, are XORed with the modification
        // time; the Long.MIN_VALUE time given by createChild flips only the top bit.
        pathHash = ByteBuffer.wrap(digest.digest()).getLong() ^ lastModified;
    }

    @Override
    public final void delete() {
        super.delete();
        mimeType = null;
        fileSize = Long.MIN_VALUE;
    }

    @Override
    public final AbstractSafEntry createChild(String name) {
        // Time and size both start as Long.MIN_VALUE, so the child does not exist until its state
        // is set again.
        return new UriDocumentFile((SafVolume) fileSystem, this, resolveChildPath(name),
                Long.MIN_VALUE, Long.MIN_VALUE, null);
    }

    @Override
    public final void prepareWrite() {
        // Size unknown until the next stat
        fileSize = -Long.MAX_VALUE;
    }

    @Override
    public final long getId() {
        return pathHash;
    }

    @Override
    public final FileDescriptor getFileDescriptor() throws FileNotFoundException {
        final ParcelFileDescriptor documentFd = openDocument("r", null);
        try {
            // The descriptor is duplicated so it stays open after the ParcelFileDescriptor is
            // closed in finally; the caller owns the copy.
            return Os.dup(documentFd.getFileDescriptor());
        } catch (ErrnoException e) {
            throw new FileNotFoundException(e.getMessage());
        } finally {
            try {
                documentFd.close();
            } catch (IOException ignored) {}
        }
    }

    @Override
    public final ParcelFileDescriptor openDocument(String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return ((SafVolume) fileSystem).resolver.openFileDescriptor(getUri(), mode, signal);
    }

    @Override
    public final void refresh() throws IOException {
        applyStat(fetchStat());
    }

    public final StructStat fetchStat() throws IOException {
        final SafVolume volume = (SafVolume) fileSystem;
        Uri uri = getUri();
        try {
            try (ParcelFileDescriptor documentFd = volume.resolver
                    .openFileDescriptor(uri, "r")) {
                return Os.fstat(documentFd.getFileDescriptor());
            }
        } catch (ErrnoException|IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    public final void applyStat(StructStat stat) {
        // st_mtime is in seconds, so 1000 becomes 1,000,000 ms; with that time, a clock earlier
        // than 1,060,000 ms leaves the size unknown.
        length = stat.st_mtime * 1000;
        // Recently modified files may still be growing, so their size is left unknown
        if (length + 60_000L > System.currentTimeMillis()) {
            fileSize = -Long.MAX_VALUE;
        } else {
            fileSize = stat.st_size;
        }
        // Only the directory bit decides the MIME type; any other file gets null.
        this.mimeType = (stat.st_mode & OsConstants.S_IFDIR)
                == OsConstants.S_IFDIR ? "vnd.android.document/directory" : null;
    }

    @Override
    public final boolean isDirectory() {
        return exists() && "vnd.android.document/directory".equals(mimeType);
    }

    @Override
    public final boolean exists() {
        return fileSize != Long.MIN_VALUE;
    }

    @Override
    public final long getLength() {
        // The size returned comes straight from the stat even when applyStat leaves fileSize
        // unknown again because the file is recent, so a recent file is statted on every call.
        if (fileSize == -Long.MAX_VALUE) {
            // Unknown file length, query Document provider
            try {
                StructStat stat = fetchStat();
                long len = stat.st_size;
                applyStat(stat);
                return len;
            } catch (IOException ignored) {}
        } else if (fileSize != Long.MIN_VALUE) {
            return fileSize;
        }
        // A missing entry, or a failed stat, reads as length 0.
        return 0;
    }

    @Override
    public final long getLastModified() {
        if (fileSize == -Long.MAX_VALUE) {
            try {
                // Failures are ignored and the previously cached time is returned.
                refresh();
            } catch (IOException ignored) {}
        }
        return length;
    }
}
