/*
 * Holds an index root attribute, whose value is a 16-byte root header, a node header and then
 * index entries, and keeps those entries as an editable list. getEntryList parses the entries
 * lazily with the factory that getCollation picks from the collation rule. insert, remove and
 * addAll set bit 2 in flags, and getBuffer then rebuilds the whole attribute buffer from the old
 * header and each entry's bytes. getBuffer and getFlags both merge the entries' own flags into the
 * root's, so a changed entry marks the root as changed. contains reports whether the root can no
 * longer stay within the given file record.
 */
package ntfs;

import buffers.SectorDevice;
import fat.CorruptionException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class IndexRoot extends ResidentAttribute implements AttributeContainer {

    public ArrayList entries;

    public IndexRoot(int type, ByteBuffer buffer) {
        super(type, buffer);
    }

    public static IndexRoot create(int indexSize, int clusterSize, short attrId) {
        // Builds a resident value of 48 bytes named $I30. The attribute header comes first, then
        // the 16-byte root header, then the node header.
        ByteBuffer buffer = build(Attribute.INDEX_ROOT, "$I30", attrId, 48);
        IndexRoot root = new IndexRoot(Attribute.INDEX_ROOT, buffer);
        int pos = root.getHeaderSize();
        buffer.position(pos);
        buffer.putInt(Attribute.FILE_NAME); // indexed attribute type
        buffer.putInt(1);  // collation rule
        buffer.putInt(indexSize);
        // Blocks of at least one cluster store clusters per block; for example, 4096-byte blocks
        // with 1024-byte clusters store 4. A smaller block stores 8.
        buffer.putInt(
                indexSize >= clusterSize ? indexSize / clusterSize : 8
        );
        pos += 16;
        buffer.position(pos);
        // The node header follows right after the 16-byte root header.
        IndexTree.initNodeHeader(pos + 16, 32, buffer);
        root.markDirty((byte) 1);
        return root;
    }

    public final AttributeFactory getCollation() {
        // The collation rule is the second int of the value. create writes 1, which maps to
        // FileEntry, and any value not listed throws.
        int value = buffer.getInt(getHeaderSize() + 4);
        return switch (value) {
            case 19 -> IndexEntry.FACTORY;
            case 16 -> IntegerAttribute.FACTORY;
            case 1 -> FileEntry.FACTORY;
            default -> throw new IllegalStateException(
                            "Unsupported collation type: " + value
            );
        };
    }

    @Override
    public long getLength() {
        return -1L;
    }

    @Override
    public void addAll(List list) {
        entries = new ArrayList(list);
        // The caller's list is copied, and bit 2 marks the entries as changed so getBuffer
        // rebuilds.
        flags |= 2;
    }

    @Override
    public NtfsRecord remove(int index) {
        NtfsRecord att = (NtfsRecord) getEntryList().remove(index);
        // Only a non-null removed entry marks the list changed; an index out of range throws from
        // the list.
        if (att != null) {
            flags |= 2;
        }
        return att;
    }


    @Override
    public void insert(int index, NtfsRecord entry) {
        getEntryList().add(index, entry);
        flags |= 2;
    }

    @Override
    public List getAttributes() {
        // The view is read-only, so edits must go through insert, remove or addAll to set the
        // changed bit.
        return Collections.unmodifiableList(getEntryList());
    }

    public final List getEntryList() {
        if (entries == null) {
            // In the node header, the first int is the entry offset from the node header itself
            // and the second is the used size. The 16 header bytes are subtracted from that size
            // to leave the bytes of entries.
            int listStart = getHeaderSize() + 16;
            long entryOffset = listStart + (long) buffer.getInt(listStart);
            long capacity = buffer.getInt(listStart + 4) - 16L;
            // Long arithmetic keeps a large offset from wrapping, and a range outside the buffer
            // is reported as corruption instead of being read.
            if (entryOffset < 0 || capacity < 0 || entryOffset + capacity > buffer.capacity()) {
                throw rethrow(new CorruptionException("Invalid index root entry range"));
            }
            // Setting limit and position before slice gives a view of just the entries. The main
            // buffer keeps this limit and position afterwards.
            buffer.limit((int) (entryOffset + capacity));
            buffer.position((int) entryOffset);
            ByteBuffer buffer1 = buffer.slice();
            buffer1.order(ByteOrder.LITTLE_ENDIAN);
            AttributeFactory factory = getCollation();
            ArrayList list = new ArrayList();
            // Each factory read consumes one entry from the slice, and entries are read until the
            // slice is used up.
            while (buffer1.hasRemaining()) {
                list.add(factory.read(buffer1));
            }
            entries = list;
        }
        return entries;
    }

    @Override
    public boolean contains(FileRecord record) {
        // With more than 4 parsed entries it returns true without checking. Otherwise it takes the
        // allocated size at 28, minus the first-attribute offset at 20, ZERO_BUFFER's size and
        // every attached attribute's buffer. It returns true only when that result is negative.
        // For example, 1024 allocated, offset 56 and 1000 bytes of buffers give -32, so true.
        if (entries == null || entries.size() <= 4) {
            int size;
            synchronized (record) {
                size = record.buffer.getInt(28) - record.buffer.getShort(20) - Attribute.ZERO_BUFFER.capacity();
                @SuppressWarnings("unchecked")
                ArrayList<Attribute> attachedAttributes = record.attributes;
                for (Attribute attr : attachedAttributes) {
                    size -= attr.getBuffer().capacity();
                }
            }
            if (size >= 0)
                return false;
        }
        return true;
    }

    @Override
    public synchronized ByteBuffer getBuffer() {
        ArrayList entries = this.entries;
        int size = 0;
        if (entries != null) {
            for (Object entry : entries) {
                NtfsRecord record = (NtfsRecord) entry;
                // Each entry's flags are merged in and its 16-bit unsigned length at offset 8 is
                // added up, so one changed entry forces a rebuild.
                flags |= record.flags;
                size += record.buffer.getShort(8) & 0xFFFF;
            }
        }
        if ((flags & 2) == 2) {
            int pos = getHeaderSize();
            // Keeps the node header's flags byte before the old buffer is replaced.
            byte flags = buffer.get(pos + 16 + 12);
            // The new size is the attribute header plus 32 header bytes plus the entries, rounded
            // up to 8. For example, a 32-byte header and 100 entry bytes give 164, rounded to 168.
            pos = (getHeaderSize() + 32 + size + 7) & ~7;
            ByteBuffer buffer = SectorDevice.allocateBuffer(pos, this.buffer.isDirect());
            this.buffer.clear();
            // Copies the attribute header, the 16-byte root header and the node header's
            // entry-offset int. The relative puts below then continue right after those bytes.
            this.buffer.limit(getHeaderSize() + 16 + 4);
            buffer.put(this.buffer);
            this.buffer.clear();
            // attribute length
            buffer.putInt(4, buffer.capacity());
            // value length
            buffer.putInt(16, 32 + size);
            // The used and allocated sizes both become the node header plus the entries, so no
            // spare room is kept.
            buffer.putInt(16 + size);
            buffer.putInt(16 + size);
            buffer.putInt(flags);
            @SuppressWarnings("unchecked")
            ArrayList<NtfsRecord> entries1 = this.entries;
            ByteBuffer buffer1;
            for (NtfsRecord entry : entries1) {
                buffer1 = entry.buffer;
                // clear resets each entry's position so that its whole buffer is copied.
                buffer1.clear();
                buffer.put(buffer1);
            }
            // Later reads and writes use the rebuilt buffer.
            this.buffer = buffer;
        }
        return buffer;
    }

    @Override
    public byte getFlags() {
        byte flags = this.flags;
        ArrayList entries = this.entries;
        if (entries != null) {
            byte subDirty = 0;
            for (Object entry : entries) {
                NtfsRecord record = (NtfsRecord) entry;
                subDirty |= record.flags;
            }
            flags |= subDirty;
        }
        return flags;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
