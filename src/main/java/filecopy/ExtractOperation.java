/*
 * Unpacks a zip archive read from file into the target directory and reports progress through
 * ProgressSource. collect gathers every entry and counts directories, files and known sizes into
 * TransferStats. It records existing destinations as pending and sets totalSize, which getPercent
 * relies on. execute2 then streams the archive once. It creates directories inline through
 * MkdirJob and writes each file entry under a fresh per-file ExtractOperation registered with the
 * batch, while bytesWritten grows on this operation. Entry names with a .. part are rejected in
 * both passes.
 */
package filecopy;

import app.storage.docs.ZipEntryReflection;
import media.metadata.ChunkedChannelReader;
import media.metadata.VorbisCommentParser;
import storage.file.FileLookup;
import storage.file.FileNode;
import storage.file.LocalFileHandle;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public final class ExtractOperation extends PathOperation implements ProgressSource {
    /**
     * Bytes written to disk across all entries of this archive; getTransferred and getPercent read
     * it.
     */
    public long bytesWritten;
    /**
     * The entry being written; getFileName shows it, and it is null before and after extraction.
     */
    public ZipEntry currentEntry;
    /**
     * Set by collect from the stats byte total; it stays 0 until then, and getPercent reports 0 as
     * 100.
     */
    public long totalSize;

    public ExtractOperation(FileNode source, FileNode target) {
        super(source, target, JobType.EXTRACT);
    }

    @Override
    public final void execute2(FileOperationBatch batch) throws IOException {
        // One 128 KiB array backs both the ZipInputStream reads and the ByteBuffer written to each
        // output channel, and it is reused for every entry.
        byte[] bytes = new byte[131072];
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        FileNode source = this.file;
        InputStream rawStream;
        // A local handle is read through a FileInputStream on its file; any other node through an
        // input stream over its read channel.
        if (source instanceof LocalFileHandle) {
            rawStream = new FileInputStream(((LocalFileHandle) source).file);
        } else {
            rawStream = Channels.newInputStream(source.openReadChannel());
        }
        BufferedInputStream bufferedInputStream = new BufferedInputStream(rawStream, 131072);
        try {
            ZipInputStream zipInputStream = new ZipInputStream(bufferedInputStream);
            FileNode root = this.target;
            // Cancellation is checked only between entries, so an entry already being written is
            // finished first.
            while (!batch.cancelled) {
                ZipEntry nextEntry = zipInputStream.getNextEntry();
                this.currentEntry = nextEntry;
                if (nextEntry == null) {
                    break;
                }
                int read = 0;
                FileNode dest = resolveEntry(root, nextEntry.getName());
                // A directory entry becomes a MkdirJob, run at once between startJob and
                // finishJob, and only when the directory is missing.
                if (this.currentEntry.isDirectory()) {
                    if (!dest.exists()) {
                        MkdirJob mkdirJob = new MkdirJob(dest);
                        batch.startJob(mkdirJob);
                        mkdirJob.execute2(batch);
                        batch.finishJob(mkdirJob);
                    }
                } else if (!dest.exists() || batch.overwrites.contains(dest)) {
                    // The per-file job lets the batch see each extracted file start and finish;
                    // the bytes themselves are counted on this operation.
                    ExtractOperation fileJob = new ExtractOperation(this.file, dest);
                    batch.startJob(fileJob);
                    FileChannel fileChannel = dest.openWriteChannel();
                    try {
                        if (this.currentEntry.getSize() != -1) {
                            fileChannel.position(this.currentEntry.getSize());
                            fileChannel.position(0L);
                        }
                        // Fill the buffer as far as possible, then flush it to the file.
                        while (true) {
                            if (buffer.hasRemaining()) {
                                read = zipInputStream.read(bytes, buffer.position(), buffer.remaining());
                                if (read != -1) {
                                    ((Buffer) buffer).position(buffer.position() + read);
                                    continue;
                                }
                            }
                            // Example: a 200000-byte entry fills 131072 bytes and flushes them,
                            // then reads 68928 more until read returns -1, flushes those and
                            // leaves. An entry that ends exactly on a full buffer does one more
                            // read that returns -1 and has nothing to flush.
                            if (buffer.position() > 0) {
                                ((Buffer) buffer).flip();
                                fileChannel.write(buffer);
                                // After write, the buffer's position equals the bytes the channel
                                // accepted, so that is the count added.
                                this.bytesWritten += buffer.position();
                                ((Buffer) buffer).clear();
                            }
                            if (read == -1) {
                                break;
                            }
                        }
                    } finally {
                        // force(true) pushes data and metadata to storage before close, and it
                        // runs even when the copy loop threw.
                        fileChannel.force(true);
                        fileChannel.close();
                    }
                    // The entry's time is applied after the channel is closed, so the writes above
                    // cannot change it afterwards.
                    dest.setLastModified(this.currentEntry.getTime());
                    batch.finishJob(fileJob);
                }
            }
            zipInputStream.close();
        } finally {
            bufferedInputStream.close();
            // Clearing currentEntry in finally makes getFileName fall back to the job's own file
            // name once extraction stops or fails.
            this.currentEntry = null;
        }
    }

    // Maps an entry name below the given root; names that climb out of it are rejected.
    private static FileNode resolveEntry(FileNode root, String name) throws IOException {
        FileNode dest = root;
        for (String part : FileLookup.splitPath(name)) {
            // Only a part exactly equal to .. is refused: a/../b throws a ZipException, while
            // a/b.txt resolves to root/a/b.txt.
            if (part.equals("..")) {
                throw new ZipException("Invalid entry name: " + name);
            }
            dest = dest.getChild(part);
        }
        return dest;
    }

    @Override
    public final String getFileName() {
        // With no current entry, getEntryName uses the job's file name instead.
        return getEntryName(this.currentEntry);
    }

    @Override
    public final void collect(TransferStats stats) throws IOException {
        FileNode source = this.file;
        // Local archives are listed with ZipFile. Other nodes use the central-directory reader
        // when the ZipEntry reflection hooks exist, and otherwise stream through the whole
        // archive.
        boolean isLocal = source instanceof LocalFileHandle;
        List<? extends ZipEntry> entries;
        readEntries:
        {
            if (!isLocal) {
                boolean canReadCentralDirectory;
                // The central-directory path needs both a reflective ZipEntry constructor and the
                // localHeaderRelOffset field; if either is missing, the streaming path is used.
                if (ZipEntryReflection.getEntryConstructor() != null) {
                    Field offsetField = null;
                    try {
                        offsetField = ZipEntry.class.getDeclaredField("localHeaderRelOffset");
                    } catch (Exception e) {
                    }
                    canReadCentralDirectory = offsetField != null;
                } else {
                    canReadCentralDirectory = false;
                }
                if (canReadCentralDirectory) {
                    // Reads the central directory directly instead of streaming the whole archive.
                    FileChannel channel = source.openReadChannel();
                    try {
                    ArrayList<ZipEntry> centralEntries = new ArrayList<>();
                    ChunkedChannelReader reader = new ChunkedChannelReader(channel, 512, false);
                    // scanLimit bounds the backward search; it stays 0 when the file is too short
                    // for a full 65536-byte window.
                    long scanLimit = 0L;
                    reader.seek(0L);
                    // Fewer than 22 readable bytes at the start is treated as too short for a zip.
                    if (!reader.ensureAvailable(22)) {
                        throw new ZipException("File too short to be a zip file: " + channel.size());
                    }
                    // The search starts 22 bytes before the end, the last place a complete end
                    // record fits, and moves back one byte at a time.
                    long position = channel.size() - 22;
                    ByteBuffer buffer = reader.buffer;
                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                    long signature = buffer.getInt();
                    // An archive whose first record is already the end-of-central-directory
                    // signature holds no entries and is refused.
                    if (signature == 101010256L) {
                        throw new ZipException("Empty zip archive not supported");
                    }
                    // Any leading signature other than the one compared here is refused as not a
                    // zip archive.
                    if (signature != 67324752L) {
                        throw new ZipException("Not a zip archive");
                    }
                    // The comment length is read as 16 bits, so the record cannot start more than
                    // 65536 bytes before that first position; the scan stops there or at offset 0.
                    long lowest = position - 65536L;
                    if (lowest >= 0L) {
                        scanLimit = lowest;
                    }
                    // Scan backwards for the end of central directory record.
                    do {
                        reader.seek(position);
                        if (buffer.getInt() == 101010256L) {
                            // The 18 bytes after the signature hold two disk numbers, two entry
                            // counts, a skipped 4-byte field, the directory offset and the comment
                            // length. All are little-endian and read as unsigned.
                            reader.ensureAvailable(18);
                            int diskNumber = buffer.getShort() & 0xffff;
                            int directoryDisk = buffer.getShort() & 0xffff;
                            int diskEntryCount = buffer.getShort() & 0xffff;
                            int totalEntryCount = buffer.getShort() & 0xffff;
                            buffer.getInt();
                            long directoryOffset = buffer.getInt() & 0xffffffffL;
                            int commentLength = buffer.getShort() & 0xffff;
                            // Anything but a single-disk layout with matching counts is refused as
                            // spanned.
                            if (diskEntryCount != totalEntryCount || diskNumber != 0 || directoryDisk != 0) {
                                throw new ZipException("Spanned archives not supported");
                            }
                            if (commentLength > 0) {
                                byte[] comment = new byte[commentLength];
                                reader.ensureAvailable(commentLength);
                                buffer.get(comment);
                                new String(comment, 0, commentLength, VorbisCommentParser.UTF8);
                            }
                            // Entries are parsed from a buffered stream positioned at the
                            // directory offset, each through the shared 46-byte header array.
                            channel.position(directoryOffset);
                            InputStream channelStream = Channels.newInputStream(channel);
                            BufferedInputStream headerStream = new BufferedInputStream(channelStream, 4096);
                            byte[] header = new byte[46];
                            // The reflective constructor takes either header and stream, or those
                            // plus a charset; its parameter count picks which call is made.
                            Constructor constructor = ZipEntryReflection.getEntryConstructor();
                            int parameterCount = constructor.getParameterTypes().length;
                            constructor.setAccessible(true);
                            Field offsetField = null;
                            try {
                                offsetField = ZipEntry.class.getDeclaredField("localHeaderRelOffset");
                            } catch (Exception e) {
                            }
                            offsetField.setAccessible(true);
                            int index = 0;
                            // Only diskEntryCount entries are read; the check above made it equal
                            // to the total count.
                            while (index < diskEntryCount) {
                                try {
                                    ZipEntry entry;
                                    if (parameterCount == 2) {
                                        entry = (ZipEntry) constructor.newInstance(header, headerStream);
                                    } else {
                                        entry = (ZipEntry) constructor.newInstance(header, headerStream, VorbisCommentParser.UTF8);
                                    }
                                    // Each entry's local header must start before the central
                                    // directory. Otherwise a ZipException is raised, which the
                                    // catch below wraps in a RuntimeException.
                                    if (offsetField.getLong(entry) >= directoryOffset) {
                                        throw new ZipException("Local file header offset is after central directory");
                                    }
                                    centralEntries.add(entry);
                                    index++;
                                } catch (Exception e) {
                                    throw new RuntimeException(e);
                                }
                            }
                            channel.close();
                            entries = centralEntries;
                            break readEntries;
                        }
                        position -= 1L;
                    } while (position >= scanLimit);
                    throw new ZipException("End Of Central Directory signature not found");
                    } finally {
                        channel.close();
                    }
                }
                // Streaming path: every entry is read in order through ZipInputStream and kept,
                // which reads the whole archive.
                ArrayList<ZipEntry> streamedEntries = new ArrayList<>();
                InputStream bufferedInputStream = new BufferedInputStream(isLocal ? new FileInputStream(((LocalFileHandle) source).file) : Channels.newInputStream(source.openReadChannel()), 131072);
                ZipInputStream zipInputStream = new ZipInputStream(bufferedInputStream);
                try {
                    while (true) {
                        ZipEntry nextEntry = zipInputStream.getNextEntry();
                        if (nextEntry == null) {
                            break;
                        } else {
                            streamedEntries.add(nextEntry);
                        }
                    }
                } finally {
                    bufferedInputStream.close();
                }
                entries = streamedEntries;
            } else {
                ZipFile zipFile = new ZipFile(((LocalFileHandle) source).file);
                try {
                    entries = Collections.list(zipFile.entries());
                } finally {
                    zipFile.close();
                }
            }
        }
        for (ZipEntry zipEntry : entries) {
            if (zipEntry.isDirectory()) {
                stats.dirCount++;
            } else {
                stats.fileCount++;
                long size = zipEntry.getSize();
                if (size != -1) {
                    // Known sizes are added as negatives, and totalSize below negates bytesTotal
                    // again. For example, entries of 100 and 50 bytes, starting from 0, give
                    // bytesTotal -150 and totalSize 150. An unknown size (-1) adds nothing.
                    stats.bytesTotal += -size;
                }
                FileNode dest = resolveEntry(this.target, zipEntry.getName());
                // Only destinations that already exist are recorded through addPending, with the
                // entry's size and time.
                if (dest.exists()) {
                    long time = zipEntry.getTime();
                    // An unknown size or time of -1 is passed to addPending as Long.MIN_VALUE.
                    if (size == -1) {
                        size = Long.MIN_VALUE;
                    }
                    if (time == -1) {
                        time = Long.MIN_VALUE;
                    }
                    stats.addPending(dest, size, time);
                }
            }
        }
        this.totalSize = -stats.bytesTotal;
    }

    @Override
    public final byte getPercent() {
        long total = this.totalSize;
        if (total == 0) {
            return (byte) 100;
        }
        // Example: 50 of 200 bytes gives 5000 / 200 = 25.
        return (byte) ((this.bytesWritten * 100) / total);
    }

    @Override
    public final long getSize() {
        return this.totalSize;
    }

    @Override
    public final long getTransferred() {
        return this.bytesWritten;
    }
}
