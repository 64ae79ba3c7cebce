package index;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import ntfs.NtfsRecord;

/**
 * Reads index entries: each entry is sliced from a node's buffer by the length at its offset 8.
 */
public abstract class IndexEntryReader {

    public abstract NtfsRecord fromBuffer(ByteBuffer buffer);

    /** Reads the entry at the buffer's position and moves past it. */
    public final NtfsRecord read(ByteBuffer buffer) {
        return fromBuffer(buffer);
    }

    /** Slices the entry at the position, little-endian, and advances the position past it. */
    public final ByteBuffer entryFrom(ByteBuffer buffer) {
        int position = buffer.position();
        int length = buffer.getShort(position + 8) & 0xFFFF;
        if (length < 16 || length > buffer.remaining()) {
            throw new IllegalStateException("Invalid index entry length: " + length);
        }
        ByteBuffer entry = buffer.duplicate();
        entry.limit(position + length);
        entry = entry.slice().order(ByteOrder.LITTLE_ENDIAN);
        buffer.position(position + length);
        return entry;
    }

    /** A new end entry; Long.MIN_VALUE gives one without a child VCN. */
    public final ByteBuffer entryFor(long vcn) {
        ByteBuffer entry = ByteBuffer.allocate(vcn == Long.MIN_VALUE ? 16 : 24).order(ByteOrder.LITTLE_ENDIAN);
        NtfsRecord.writeHeader(entry, vcn);
        entry.clear();
        return entry;
    }
}
