/*
 * Holds one fixed-size index allocation block: a record header with the fixup array and the VCN at
 * offset 16, then a node header at 24 whose entry offset and used size bound the entries. Entries
 * are parsed lazily into a list that insert, remove and addAll edit, setting dirty bit 2, and
 * write serialises that list back before writing the buffer.
 */
package ntfs;

import buffers.ChannelAdapter;
import buffers.SectorDevice;
import fat.CorruptionException;
import index.IndexEntryReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class IndexBlock implements AttributeContainer, Dirtyable {

    public final IndexEntryReader entryReader;
    public ArrayList<NtfsRecord> entries;
    public byte dirtyFlags;
    public ByteBuffer buffer;

    public IndexBlock(AttributeFactory reader, int size, long contentVCN, boolean direct) {
        entryReader = reader;
        int readStart;
        buffer = SectorDevice.allocateBuffer(size, direct);
        // "INDX" record magic
        buffer.putInt(1480871497);
        buffer.putShort((short) 40);
        // One fixup slot per 512-byte sector plus one: 4096 bytes gives 9, so readStart is
        // (9*2+40+7)&~7 = 64.
        buffer.putShort(6, (short) (buffer.capacity() / 512 + 1));
        // first offset after the fixup array, aligned to 8
        readStart = (short) (buffer.getShort(6) * 2 + buffer.getShort(4) + 7 & ~7);

        buffer.position(16);
        buffer.putLong(contentVCN);

        // A node header at 24 and a first entry at 64 give an entry offset of 40; the used size is
        // then reset to end after the entry header that initNodeHeader writes.
        IndexTree.initNodeHeader(readStart, size - 24, buffer);
        int rawSize = buffer.position();
        buffer.putInt(28, rawSize - 24);

        dirtyFlags |= 1;
    }

    public IndexBlock(AttributeFactory reader, ByteBuffer input) throws IOException {
        entryReader = reader;
        int MAGIC = input.getInt(0);
        if (MAGIC != 1480871497) {
            throw new CorruptionException("Expected Index Magic: " + Integer.toHexString(MAGIC));
        }
        // Header fields are read only after fixups are removed; size must fit after the 24-byte
        // record header, and offset must not exceed size.
        Volume.removeFixups(input);
        int offset = input.getInt(24);
        int size = input.getInt(28);
        if (size < 0 || size > input.capacity() - 24 || offset < 0 || offset > size) {
            throw new CorruptionException("Invalid index node header: offset " + offset + ", size " + size);
        }
        buffer = input;
    }

    public List<NtfsRecord> loadEntries() {
        if (entries == null) {
            // The limit bounds parsing to the used size; the loop relies on each read advancing
            // past one entry, and it leaves position and limit changed.
            int size = buffer.getInt(28);
            buffer.limit(24 + size);
            int offset = buffer.getInt(24);
            buffer.position(24 + offset);
            ArrayList<NtfsRecord> list = new ArrayList<>();
            while (buffer.hasRemaining()) {
                list.add(entryReader.read(buffer));
            }
            entries = list;
        }
        return entries;
    }

    @Override
    public final void markDirty(byte flags) {
        dirtyFlags |= flags;
    }

    @Override
    public final long getLength() {
        return buffer.getLong(16);
    }

    @Override
    public final void addAll(List<NtfsRecord> slot) {
        entries = new ArrayList<>(slot);
        dirtyFlags |= 2;
    }

    @Override
    public final List<NtfsRecord> getAttributes() {
        return Collections.unmodifiableList(loadEntries());
    }

    public void write(ChannelAdapter channel) throws IOException {

        byte VCNBit = dirtyFlags;

        // Unless exactly bit 2 is set, each loaded entry's flags are merged in, so an entry edited
        // in place still forces a write.
        if (VCNBit != 2 && entries != null) {
            for (NtfsRecord updated : entries) {
                VCNBit |= updated.flags;
            }
        }

        if (VCNBit == 0) {
            return;
        }

        if (VCNBit != 0 && entries != null) {

            // With only bit 1 set the bytes are current, so the list is dropped for reparsing and
            // the buffer is written unchanged.
            if (VCNBit == 1) {
                dirtyFlags |= VCNBit;
                entries = null;
            } else {

                ByteBuffer newBuffer = SectorDevice.allocateBuffer(buffer.capacity(), buffer.isDirect());

                // Copies bytes 0 up to 24 plus the entry offset, which covers the headers and the
                // fixup array, then appends each entry's bytes in list order.
                buffer.clear();
                buffer.limit(24 + buffer.getInt(24));

                newBuffer.put(buffer);

                boolean isInternal = false;

                for (NtfsRecord attr : entries) {
                    isInternal |= attr.hasFlag(1);
                    attr.buffer.clear();
                    newBuffer.put(attr.buffer);
                }

                buffer = newBuffer;

                // node header byte: 1 when any entry points to a child block
                byte rewrite = (byte) (isInternal ? 1 : 0);

                newBuffer.put(36, rewrite);
                int size = newBuffer.position();
                this.buffer.putInt(28, size - 24);

                dirtyFlags = 1;
                entries = null;
            }
        }

        int capacity = buffer.capacity();
        buffer.clear();
        buffer.limit(capacity);
        // Fixups are applied over the full capacity only for the write and are removed in finally,
        // so the buffer stays readable if the write throws.
        Volume.applyFixups(buffer);

        try {
            channel.write(buffer);
        } finally {
            Volume.removeFixups(buffer);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof IndexBlock)) {
            return false;
        }
        IndexBlock test = (IndexBlock) obj;
        return getLength() == test.getLength();
    }

    @Override
    public final boolean contains(FileRecord newEntry) {
        // True when the loaded entries need more room than the block has after its headers; false
        // if the entries were never loaded.
        return entries == null ? false : buffer.capacity() - (buffer.getInt(24) + 24) - IndexTree.totalEntrySize(entries) < 0;
    }

    @Override
    public int hashCode() {
            long offset = getLength();
            return (int) offset;
    }

    @Override
    public final void insert(int index, NtfsRecord attr) {
        loadEntries().add(index, attr);
        dirtyFlags |= 2;
    }

    @Override
    public final NtfsRecord remove(int index) {
        NtfsRecord out = loadEntries().remove(index);
        if (out != null) {
            dirtyFlags |= 2;
        }
        return out;
    }

    @Override
    public final String toString() {
        String listDump = entries == null ? "" : " " + entries;
        return "VCN: 0x" + Long.toHexString(getLength()) + listDump;
    }

}
