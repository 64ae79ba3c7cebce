/*
 * Writes a zip archive from a list of files and folders as a single job. execute2 streams each
 * file through one ZipOutputStream on the target's write channel and recurses into folders.
 * collect sizes the work in advance, so getPercent can compare the bytes written with the sources'
 * total. The progress methods read current and the byte count while the job runs.
 */
package filecopy;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import storage.file.FileLookup;
import storage.file.FileNode;

/**
 * Packs files, folders with all they hold, into the zip archive target; entries are named from
 * each file's own folder down ("a.txt", "dir/", "dir/b.txt").
 */
public final class ZipJob extends PathOperation implements ProgressSource {
    public final List<FileNode> files;
    public long bytesWritten;
    public long totalSize;
    public FileNode current;

    public ZipJob(List<FileNode> files, FileNode target) {
        // The first file stands as the job's source, so the list must not be empty.
        super(files.get(0), target, JobType.ZIP);
        this.files = files;
    }

    @Override
    public final void execute2(FileOperationBatch batch) throws IOException {
        // An existing archive is replaced only when the user chose to overwrite it.
        if (target.exists()) {
            if (!batch.overwrites.contains(target)) {
                return;
            }
            target.delete();
        }
        // Stays false unless every file was added without a cancel or an exception, so the finally
        // block below deletes any partial archive.
        boolean complete = false;
        try (ZipOutputStream zip = new ZipOutputStream(Channels.newOutputStream(target.openWriteChannel()))) {
            // One 128 KiB buffer is shared by every entry.
            final byte[] bytes = new byte[131072];
            for (FileNode file : files) {
                if (batch.cancelled) {
                    break;
                }
                add(batch, zip, file, "", bytes);
            }
            complete = !batch.cancelled;
        } finally {
            // Cleared so that getFileName falls back to the job's own name once writing ends.
            current = null;
            // A cancelled or failed archive is removed.
            if (!complete) {
                target.delete();
            }
        }
    }

    private void add(FileOperationBatch batch, ZipOutputStream zip, FileNode node, String prefix, byte[] bytes)
            throws IOException {
        if (batch.cancelled) {
            return;
        }
        current = node;
        final String name = prefix + node.getName();
        if (node.isDirectory()) {
            // A folder gets an entry named with a trailing slash and no data. Its children carry
            // the folder path as their prefix, as in dir/b.txt.
            final ZipEntry entry = new ZipEntry(name + "/");
            entry.setTime(node.getLastModified());
            zip.putNextEntry(entry);
            zip.closeEntry();
            for (FileNode child : node.getChildren()) {
                add(batch, zip, child, name + "/", bytes);
            }
            return;
        }
        final ZipEntry entry = new ZipEntry(name);
        entry.setTime(node.getLastModified());
        zip.putNextEntry(entry);
        try (InputStream in = Channels.newInputStream(node.openReadChannel())) {
            for (int read; (read = in.read(bytes)) != -1; ) {
                zip.write(bytes, 0, read);
                // Counts uncompressed bytes read, matching the source sizes summed into totalSize.
                bytesWritten += read;
            }
        }
        zip.closeEntry();
    }

    /** Counts every file and folder; the sources' total size is the space the archive may need. */
    @Override
    public final void collect(TransferStats stats) throws IOException {
        long total = 0;
        for (FileNode file : files) {
            // Each source is expanded to its whole tree, and only files add to the total.
            for (FileNode node : FileLookup.listTree(file)) {
                countFile(stats, node, null);
                if (!node.isDirectory()) {
                    total += node.getLength();
                }
            }
        }
        totalSize = total;
        stats.bytesTotal += -total;
        if (target.exists()) {
            stats.addPending(target, total, System.currentTimeMillis());
        }
    }

    @Override
    public final String getFileName() {
        final FileNode node = current;
        return node == null ? super.getFileName() : node.getName();
    }

    @Override
    public final long getSize() {
        return totalSize;
    }

    @Override
    public final byte getPercent() {
        // An empty set of files reads as complete.
        return totalSize == 0 ? 100 : (byte) (bytesWritten * 100 / totalSize);
    }

    @Override
    public final long getTransferred() {
        return bytesWritten;
    }
}
