/*
 * Index record held in a ByteBuffer whose int at offset 12 carries flags, where bit 1 means the
 * last 8 bytes hold a VCN. writeHeader lays out a new record, and getLastVcn and setLastVcn read,
 * add or drop that trailing VCN. markDirty ORs change bits into flags: setLastVcn sets 2 when it
 * resizes the buffer and 1 when it only rewrites an existing VCN.
 */
package ntfs;

import buffers.SectorDevice;
import collation.UpcaseTable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class NtfsRecord implements IndexOwner {
    public ByteBuffer buffer;

    public byte flags;
    public Comparable key;

    public NtfsRecord(ByteBuffer buffer) {
        this.buffer = buffer;
    }
    /**
     * Starting 8 bytes past the position, writes a short length of 16, or 24 with a VCN, a zero
     * short, then the flag int that hasFlag reads at offset 12 (3 with a VCN, 2 without).
     * Long.MIN_VALUE means no VCN.
     */
    public static void writeHeader(ByteBuffer buffer, long vcn) {
        buffer.position(buffer.position() + 8);

        int hasLeafChildren;
        short headerLength;
        if (vcn != Long.MIN_VALUE) {
            hasLeafChildren = 3;
            headerLength = 3 * Long.BYTES;
        } else {
            hasLeafChildren = 2;
            headerLength = 2 * Long.BYTES;
        }

        ByteBuffer dataBuf = buffer;
        dataBuf.putShort(headerLength);
        dataBuf.putShort((short) 0);

        dataBuf.putInt(hasLeafChildren);
        if (vcn != Long.MIN_VALUE) {
            dataBuf.putLong(vcn);
        }
    }
    public final boolean hasFlag(int flag) {
        return (buffer.getInt(12) & flag) == flag;
    }
    public abstract Comparable readKey(UpcaseTable upCase);
    @Override
    public final void markDirty(byte type) {
        flags |= type;
    }

    public final long getLastVcn() {
        // Without bit 1 there is no trailing VCN, and Long.MIN_VALUE is returned as the "none"
        // marker that setLastVcn also accepts.
        if (hasFlag(1)) {
            return buffer.getLong(buffer.capacity() - Long.BYTES);
        }
        return Long.MIN_VALUE;
    }
    public final void setLastVcn(long vcn) {
        if (vcn == Long.MIN_VALUE) {
            if (hasFlag(1)) {

                // To drop the VCN, a slice ending 8 bytes before capacity becomes the new buffer,
                // so capacity-based reads see the shorter record. Its order is set to little
                // endian because slice() starts big endian.
                ByteBuffer dataBuf = buffer.clear();
                dataBuf.limit(buffer.capacity() - Long.BYTES);

                ByteBuffer newScopedBuffer = dataBuf.slice();
                newScopedBuffer.order(ByteOrder.LITTLE_ENDIAN);

                dataBuf = newScopedBuffer;

                int value = dataBuf.getInt(0xC);
                dataBuf.putInt(1*0xC, value & ~1);
                // Offset 8 holds the record length and is kept equal to the buffer capacity after
                // every resize.
                newScopedBuffer.putShort(8, (short)newScopedBuffer.capacity());
                buffer = newScopedBuffer;
                flags |= 2;
            }
        } else {
            if (hasFlag(1)) {
                flags |= 1;
            } else {
                // To add a VCN, the record is copied into a buffer 8 bytes larger and gets bit 1
                // and the new length. For example, a 40-byte record becomes 48, with the VCN at
                // 40.
                ByteBuffer newBuf = SectorDevice.allocateBuffer(buffer.capacity() + Long.BYTES, buffer.isDirect());
                buffer.clear();
                newBuf.put(buffer);
                buffer = newBuf;

                int value = buffer.getInt(0xC);
                buffer.putInt(1*0xC, value | 1);
                newBuf.putShort(8, (short)newBuf.capacity());

                flags |= 2;
            }

            ByteBuffer dataBuf = buffer;

            dataBuf.putLong(dataBuf.capacity() - Long.BYTES, vcn);
        }

    }
    @Override
    public final void attach(TimestampView cursor) {
        // A cursor attached here reads from 16 bytes into the record buffer.
        cursor.buffer = buffer;
        cursor.offset = 16;
    }
}
