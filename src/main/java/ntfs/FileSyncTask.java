/*
 * Writes a file's DATA attribute and, after the inherited flush, copies the new size and time into
 * the NtfsFile and into the records that name it. A file that had no record number takes the one
 * from the flushed record. The names whose parent is the file's directory are then collected in
 * collated form. For each, the matching directory index entry is updated under the directory's
 * lock: data size, allocated size, a time at offset 16 and the value at offset 24. The record's
 * own FILE_NAME attributes get only the allocated size, and finally the directory is saved.
 */
package ntfs;

import fat.ClusterRun;
import fat.ExtentSource;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import storage.file.FileLookup;

public final class FileSyncTask extends RootDirectory {

    public final NtfsFile file;

    public FileSyncTask(Volume fs, NtfsFile file, FileRecord rec, ExtentSource extents) {
        super(fs, rec, Attribute.DATA, extents);
        this.file = file;
    }

    @Override
    public void flush() {
        super.flush();
        NtfsFile file = this.file;
        // A file created by this write still has record number -1 here and adopts the number of
        // the record just flushed.
        if (file.recordNumber == -1L) {
            file.recordNumber = cache.recordNumber;
        }
        long newLength = size;
        file.dataSize = newLength;
        long l = System.currentTimeMillis();
        this.file.updateSizeBase(l);
        IndexedFile directory = this.file.getParentDirectory();
        // Allocated bytes are the clusters in all runs times the block size. For example, runs of
        // 3 and 5 clusters with 4096-byte blocks give 32768.
        long allocatedLength = ClusterRun.sumLengths(clusterRuns) * source.blockSize;
        TimestampView standardInfo = cache.getStandardInformation((Volume) source);
        // The 8 bytes at offset 16 of the standard information are later copied into each index
        // entry at offset 24.
        long m = ((ByteBuffer) standardInfo.buffer).getLong(standardInfo.offset + 16);
        FileRecord fileRecord = cache;
        Volume volume = (Volume) source;
        // collect the names this record has in the parent directory
        ArrayList names = fileRecord.getFileNameAttributes(volume);
        ArrayList namesInDirectory = new ArrayList(names.size());
        for (Object name : names) {
            FileNameKey key = new FileNameKey((ResidentAttribute) name);
            // The first 8 bytes of a name key hold the parent reference. Only names under this
            // file's directory are kept.
            if (((ByteBuffer) key.buffer).getLong(key.offset) == directory.recordNumber) {
                namesInDirectory.add(key.getCollatedName(volume.upcaseTable));
            }
        }
        for (Object name : namesInDirectory) {
            synchronized (directory) {
                FileEntry entry = (FileEntry) directory.findEntry((String) name, (Volume) source).get();
                TimestampView view = new FileNameKey(entry);
                // Offset 48 holds the data size and 40 the allocated size. A zero data size falls
                // back to the allocated size before the comparison, just as NtfsFile reads sizes.
                long size = ((ByteBuffer) view.buffer).getLong(view.offset + 48);
                if (size == 0L) {
                    size = ((ByteBuffer) view.buffer).getLong(view.offset + 40);
                }
                if (size != newLength) {
                    ((ByteBuffer) view.buffer).putLong(view.offset + 48, newLength);
                    view.markDirty((byte) 1);
                }
                if (((ByteBuffer) view.buffer).getLong(view.offset + 40) != allocatedLength) {
                    ((ByteBuffer) view.buffer).putLong(view.offset + 40, allocatedLength);
                    view.markDirty((byte) 1);
                }
                // The time is written and the entry marked dirty whether or not the sizes changed,
                // so the directory is always rewritten.
                view.writeTimestamp(16, l);
                view.markDirty((byte) 1);
                ((ByteBuffer) view.buffer).putLong(view.offset + 24, m);
            }
        }
        // The record's own name attributes get only the allocated size; their data size is left as
        // it is.
        for (Object attribute : cache.getFileNameAttributes((Volume) source)) {
            TimestampView view = new FileNameKey((ResidentAttribute) attribute);
            if (((ByteBuffer) view.buffer).getLong(view.offset + 40) != allocatedLength) {
                ((ByteBuffer) view.buffer).putLong(view.offset + 40, allocatedLength);
                view.markDirty((byte) 1);
            }
        }
        // Only the directory is saved here; the name attributes marked dirty above are not saved
        // by this method.
        directory.saveIfDirty((Volume) source);
    }

    @Override
    public String toString() {
        return FileLookup.describe(file);
    }
}
