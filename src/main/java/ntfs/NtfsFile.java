/*
 * Represents one file or directory on an NTFS volume as an AbstractFatFile node. It caches the
 * record number, data size, attribute flags and name, and reaches the on-disk record through the
 * Volume. Renaming, moving, deleting, making a directory and setting the modified time all act on
 * the file record and the parent directory's index. Where both are locked, the record is locked
 * before the directory, and dirty records are saved afterwards. A record number of -1 means the
 * node has no file; delete and moveTo leave the node in that state.
 */
package ntfs;

import app.log.LogUtil;
import fat.AbstractFatFile;
import fat.CorruptionException;
import fat.FatFileSystem;
import fat.PathKey;
import index.IndexPath;
import storage.file.FileNode;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;

public class NtfsFile extends AbstractFatFile {
    /**
     * A value of -1 means no record exists; exists() tests for it.
     */
    public long recordNumber;
    public long dataSize;
    /**
     * Attribute bits as tested below: 1 is read-only, 2 hidden, 0x10000000 directory, 0x4a00
     * blocks deletion and 0x1400 hides from listings.
     */
    public int fileFlags;
    public String fileName;

    public NtfsFile(String fileName, long recordNumber, AbstractFatFile parent, int fileFlags, Volume fileSystem) {
        this(fileName, recordNumber, parent, fileFlags, fileSystem, System.currentTimeMillis());
    }

    private NtfsFile(String fileName, long recordNumber, AbstractFatFile parent, int fileFlags, Volume fileSystem,
                     long createdAt) {
        super(fileSystem, parent, createdAt);
        this.length = createdAt;
        this.recordNumber = recordNumber;
        this.dataSize = 0;
        this.fileFlags = fileFlags;
        this.fileName = fileName;
    }

    public NtfsFile(FileNameKey key, long recordNumber, AbstractFatFile parent, Volume fileSystem) {
        // Times and sizes come from the directory's copy of the name key, not from the file
        // record.
        super(fileSystem, parent, key.readTimestamp(8));
        this.recordNumber = recordNumber;
        this.length = key.readTimestamp(16);
        long size = ((ByteBuffer) key.buffer).getLong(key.offset + 48);
        // A zero data size at 48 falls back to the allocated size at 40.
        this.dataSize = size == 0 ? ((ByteBuffer) key.buffer).getLong(key.offset + 40) : size;
        this.fileFlags = key.getFlags();
        ((ByteBuffer) key.buffer).get(key.offset + 65);
        fileName = key.getName();
        // A missing name gets a fixed placeholder so that fileName is never null.
        if (fileName == null) fileName = "unnamed.unk";
    }

    @Override
    public final boolean isSkippedInListings() {
        // Either bit in 0x1400 hides the node from listings.
        return (fileFlags & 0x1400) != 0;
    }

    @Override
    public final void setLastModified(long time) {
        super.setLastModified(time);
        FileRecord record = getRecord();
        // Under the record's lock, each name attribute and the matching entry in its parent's
        // index get the time at offset 16. Each parent is gathered in a set so it is saved once,
        // after the record.
        synchronized (record) {
            Volume fs = (Volume) fileSystem;
            @SuppressWarnings("unchecked")
            ArrayList<Attribute> names = record.getFileNameAttributes(fs);
            HashSet<IndexedFile> dirCache = new HashSet(names.size());
            for (Attribute fna : names) {
                FileNameKey key = new FileNameKey((ResidentAttribute) fna);
                long dirNum = ((ByteBuffer) key.buffer).getLong(key.offset);
                key.writeTimestamp(16, time);
                IndexedFile parent = (IndexedFile) fs.readRecord(dirNum);
                synchronized (parent) {
                    IndexPath entry = parent.getIndex(fs).findPath(key.getCollatedName(fs.upcaseTable), fs);
                    if (entry.isPresent()) {
                        // A name not found in its parent's index is skipped without error.
                        new FileNameKey((FileEntry) entry.get()).writeTimestamp(16, time);
                    }
                    dirCache.add(parent);
                }
            }
            record.getStandardInformation(fs)
                    .writeTimestamp(8, time);
            record.saveIfDirty(fs);
            for (IndexedFile parent : dirCache) {
                parent.saveIfDirty(fs);
            }
        }
    }

    @Override
    public final boolean isReadOnly() {
        return super.isReadOnly() || (fileFlags & 1L) == 1L;
    }

    @Override
    public final boolean hasPermission(int mode) {
        // Mode 4 is always granted; other modes go to the inherited check.
        if (mode == 4) {
            return true;
        }
        return super.hasPermission(mode);
    }

    @Override
    public final long getCreationTime() {
        return inode;
    }

    @Override
    public final long getLength() {
        return dataSize;
    }

    @Override
    public final long getId() {
        return Volume.toFileId(recordNumber);
    }

    public final FileRecord getRecord() {
        return ((Volume) fileSystem).readRecord(recordNumber);
    }

    @Override
    public final boolean isHidden() {
        return (fileFlags & 2L) == 2L;
    }

    @Override
    public final boolean isDirectory() {
        return (fileFlags & 0x10000000L) == 0x10000000L;
    }

    @Override
    public final void delete() {
        try {
            checkWritable();
            if (exists()) {
                // Any bit in 0x4a00 makes delete fail before anything changes.
                if ((fileFlags & 0x4a00) != 0) {
                    throw new CorruptionException("File has Compressed, Encrtyped or Sparse Data!");
                }
                Volume volume = (Volume) fileSystem;
                long recordId = recordNumber;
                long parentRecordId = ((NtfsFile) parent).recordNumber;
                HashMap namesByParent;
                FileRecord recordToDelete = volume.readRecord(recordId);
                synchronized (recordToDelete) {
                    // Offset 18 holds the record's link count, and each name under this parent
                    // accounts for one link.
                    short attrCount = recordToDelete.buffer.getShort(18);
                    IndexedFile dir = (IndexedFile) volume.readRecord(parentRecordId);
                    int refCount;
                    synchronized (dir) {
                        namesByParent = recordToDelete.indexKeysByParent(
                                dir.recordNumber,
                                volume
                        );
                        // When every link is in this directory and the record is a directory,
                        // deletion goes on only if its index root holds a single entry lacking
                        // flag 1. Otherwise it fails as having children.
                        if (attrCount == namesByParent.size()
                                && recordToDelete instanceof IndexedFile) {
                            IndexedFile dirToDelete = (IndexedFile) recordToDelete;
                            List entries = dirToDelete.getIndex(volume).root
                                    .getAttributes();
                            // only a single entry without flag 1 may remain
                            if (!(entries.size() == 1 && !((NtfsRecord) entries.get(0)).hasFlag(1))) {
                                throw new IOException("Delete Failed: Directory has children");
                            }
                        }
                        // Removes this file's keys from the parent's index and saves the parent
                        // while it is still locked.
                        dir.checkEntries(namesByParent.keySet(), volume);
                        dir.saveIfDirty(volume);
                    }
                    // For example, 2 links with 1 name here leave 1: the count is written back,
                    // only those names are removed and the record is kept. 0 frees the record.
                    refCount = attrCount - namesByParent.size();
                    if (refCount == 0) {
                        volume.freeRecord(recordToDelete);
                    } else {
                        recordToDelete.buffer.putShort(18, (short) refCount);
                        recordToDelete.markDirty((byte) 1);
                        for (Object entry2 : namesByParent.values()) {
                            recordToDelete.removeAttribute((Attribute) entry2);
                        }
                        recordToDelete.saveIfDirty(volume);
                    }
                }
                fileSystem.removeCacheChild(parent, this);
                // The node becomes non-existent, so later calls treat it as having no file.
                recordNumber = -1L;
                dataSize = 0;
                fileFlags = 0;
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    @Override
    public final boolean exists() {
        return recordNumber != -1L;
    }

    @Override
    public final String getName() {
        return fileName;
    }

    @Override
    public final FatFileSystem getFileSystem() {
        return (Volume) fileSystem;
    }

    @Override
    public final void mkdir() throws IOException {
        super.mkdir();
        // Only acts when not already a directory. An existing directory entry of that name is
        // adopted, an existing non-directory throws, and otherwise a new directory record is
        // created.
        if (!isDirectory()) {
            Volume vol = (Volume) fileSystem;
            IndexedFile dir = getParentDirectory();
            IndexTree index = dir.getIndex(vol);
            synchronized (dir) {
                IndexPath entry = index.findPath(
                        vol.upcaseTable.collate(
                                fileName
                        ),
                        vol
                );
                if (entry.isPresent()) {
                    FileEntry fileEntry = (FileEntry) entry.get();
                    if ((fileEntry.key().getFlags() & 0x10000000) != 0x10000000) {
                        throw new IOException("File Exists");
                    }
                    fileFlags |= 0x10000000;
                    recordNumber = fileEntry.fileReference();
                } else {
                    vol.createRecord(this, true);
                    fileFlags |= 0x10000000;
                }
            }
        }
    }

    /**
     * The parent's record must be a directory record; otherwise the record numbers in hex and the
     * names are printed, and an exception is thrown.
     */
    public final IndexedFile getParentDirectory() {
        Volume fs = (Volume) fileSystem;
        FileRecord record = fs.readRecord(((NtfsFile) parent).recordNumber);
        if (record instanceof IndexedFile == false) {
            System.out.println(Long.toHexString(((NtfsFile) parent).recordNumber) + " " + parent.getName());
            System.out.println(Long.toHexString(record.recordNumber) + " " + record.getFileNameAttributes(fs));
            throw new RuntimeException("Directory not instanceof DirFileRecord");
        }
        return (IndexedFile) record;
    }

    @Override
    public final void setName(String name) throws IOException {
        super.setName(name);
        // Only an existing node whose name actually changes is renamed. addEntry adds the new name
        // in the same directory and drops the old ones, and the cache is updated before fileName
        // changes.
        if (exists() && !name.equals(fileName)) {
            Volume fs = (Volume) fileSystem;
            IndexedFile dir = getParentDirectory();
            FileRecord record = fs.readRecord(recordNumber);
            synchronized (record) {
                synchronized (dir) {
                    addEntry(record, dir, dir, name, fs);
                    fs.replaceCacheChild(fileName, this);
                    fileName = name;
                }
            }
        }
    }

    @Override
    public final boolean moveTo(FileNode dest) {
        // Moves only to another NtfsFile on the same Volume; otherwise it returns false after the
        // inherited call.
        super.moveTo(dest);
        if (!(dest instanceof NtfsFile)) {
            return false;
        }
        NtfsFile file = (NtfsFile) dest;
        Volume volume = (Volume) fileSystem;
        if (volume != (Volume) file.fileSystem) {
            return false;
        }
        IndexedFile destDir = file.getParentDirectory();
        String destName = dest.getName();
        FileRecord rec = volume.readRecord(recordNumber);
        synchronized (rec) {
            synchronized (destDir) {
                IndexedFile dir = getParentDirectory();
                synchronized (dir) {
                    // Locks the record, then the destination directory, then the source directory
                    // before adding the new name and dropping the old ones.
                    addEntry(rec, dir, destDir, destName, volume);
                    destDir.saveIfDirty(volume);
                }
                volume.addCacheChild(file.parent, file);
            }
        }
        // The destination node takes over this node's size, time, flags and record number. This
        // node is then removed from the cache and marked non-existent.
        file.dataSize = dataSize;
        file.updateSizeBase(length);
        file.fileFlags = fileFlags;
        file.recordNumber = recordNumber;
        fileSystem.removeCacheChild(parent, this);
        recordNumber = -1L;
        dataSize = 0;
        fileFlags = 0;
        return true;
    }

    public final void updateSizeBase(long time) {
        super.setLastModified(time);
    }

    public final void addEntry(FileRecord rec, IndexedFile srcDir, IndexedFile destDir, String destName,
                               Volume volume) {
        try {
            // Fails if the target name is already in the destination, before anything changes.
            if (destDir.findEntryByName(destName, volume).isPresent()) {
                throw new IOException("File Exists");
            }
            ArrayList keys;
            FileNameKey key;
            synchronized (rec) {
                // Takes this record's name keys under the source directory and marks them dirty.
                // There must be at least one, since the first key supplies the new name's flags,
                // the time at 8 and the size at 40.
                HashMap namesByParent = rec.indexKeysByParent(srcDir.recordNumber, volume);
                keys = new ArrayList(namesByParent.keySet());
                for (Object attr : namesByParent.values()) {
                    rec.markAttributeDirty((Attribute) attr);
                }
                FileNameKey origKey = (FileNameKey) keys.get(0);
                // add new filename with custom name to file record
                key = rec.addFileName(
                        destDir.recordNumber,
                        destName,
                        origKey.getFlags(),
                        origKey.readTimestamp(8),
                        ((ByteBuffer) origKey.buffer).getLong(origKey.offset + 40)
                );
                rec.saveIfDirty(volume);
            }
            // Indexes the new key in the destination and saves the destination at once when it
            // differs from the source. The source is saved after its old names are removed.
            destDir.updateEntry(key, recordNumber, volume, rec);
            if (destDir != srcDir) {
                destDir.saveIfDirty(volume);
            }
            // remove old names from directory
            srcDir.checkEntries(keys, volume);
            srcDir.saveIfDirty(volume);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    @Override
    public final Object getCacheKey() {
        try {
            return getRecord();
        } catch (Exception failure) {
            // Only an IOException falls back: it is logged, and the key is built from the parent's
            // key, or the record number when there is no parent, plus the name. Other failures are
            // rethrown.
            if (!(failure instanceof IOException)) {
                throw rethrow(failure);
            }
            IOException ex = (IOException) failure;
            LogUtil.appendRecord(
                    Level.SEVERE,
                    "Ntfs",
                    "Failed to read file Record",
                    ex
            );
            Object pk = parent == null ? Long.valueOf(recordNumber) : parent.getKey();
            return new PathKey(pk, fileName);
        }
    }

    @Override
    public final boolean equals(Object o) {
        if (super.equals(o)) {
            return true;
        }
        if (o instanceof NtfsFile) {
            NtfsFile other = (NtfsFile) o;
            // On the same Volume, existing nodes are equal by record number, while nodes with -1
            // compare by name and parent.
            if (other.fileSystem == fileSystem) {
                if (recordNumber == -1L) {
                    return other.fileName.equals(fileName) && other.parent.equals(parent);
                }
                return other.recordNumber == recordNumber;
            }
        }
        return false;
    }

    @Override
    public final String toString() {
        // Prints the name, then the data size and the file id in hex.
        return fileName + " " + "0x" + Long.toString(dataSize, 16) + " " + "0x" + Long.toString(
                Volume.toFileId(recordNumber),
                16
        );
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
