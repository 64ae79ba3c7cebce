/*
 * Reads and builds a non-resident attribute header whose data lies in cluster runs, with sizes and
 * the run list at fixed offsets in its buffer. getRunList decodes the packed run list on first use
 * and caches it as an ExtentList, which getExtents passes on for ExtentSource. create lays out a
 * new header field by field, with an optional name and the run bytes copied in. compareTo orders
 * records by the value read from offset 16.
 */
package ntfs;

import buffers.SectorDevice;
import fat.ClusterRun;
import fat.ExtentList;
import fat.ExtentSource;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MftRecord extends Attribute implements Comparable, ExtentSource {

    public static final int DEFAULT_FLAGS = 0;
    /**
     * The value at offset 16, where create writes vcnstart, is read once at construction and used
     * by compareTo.
     */
    public final long segmentNumber;
    public ExtentList runList;

    public MftRecord(int runListOffset, ByteBuffer buffer) {
        super(runListOffset, buffer);
        segmentNumber = buffer.getLong(16);
    }

    @Override
    public long getTotalLength() {
        // Offset 48 holds the data size. When it is zero, the allocated size at 40 is returned
        // instead; for example, 0 and 8192 give 8192.
        long val = buffer.getLong(48);
        if (val == 0) {
            return buffer.getLong(40);
        }
        return val;
    }

    public void setDataSize(long length) {
        // Writes offsets 48 and 56 together and marks dirty only on a change, so a repeated call
        // with the same length does nothing.
        if (buffer.getLong(48) != length) {
            buffer.putLong(48, length);
            buffer.putLong(56, length);
            markDirty((byte) 1);
        }
    }

    @Override
    public short getHeaderSize() {
        return buffer.getShort(32);
    }

    public ExtentList getRunList() {
        if (runList == null) {
            // The run list starts at the offset stored at 32. It ends at a zero header byte or at
            // the end of the buffer.
            buffer.position(buffer.getShort(32));
            ArrayList entries = new ArrayList(2);
            long l = 0;
            while (buffer.hasRemaining()) {
                if (buffer.get(buffer.position()) == 0) {
                    break;
                }
                // In the header byte, the low nibble gives the byte count of the length field and
                // the high nibble, held in clusterSize, that of the offset field. For example,
                // 0x21 means a 1-byte length followed by a 2-byte offset.
                int readByte = buffer.get() & 0xff;
                int clusterSize = readByte >> 4;
                long longVal = fat.FsUtils.readBytesAsLong(readByte & 0b1111, buffer);
                long vcn;
                if (clusterSize != 0) {
                    // Each offset is relative to the previous run's start and is added into l. For
                    // example, offsets 100 then 20 give starts 100 and 120.
                    vcn = l += fat.FsUtils.readBytesAsLong(clusterSize, buffer);
                } else {
                    // A run with no offset field starts at 0 and leaves the running sum unchanged.
                    vcn = 0;
                }
                entries.add(new ClusterRun(vcn, longVal));
            }
            runList = new ExtentList(
                    (ClusterRun[]) entries.toArray(
                            new ClusterRun[entries.size()]
                    )
            );
        }
        return runList;
    }

    @Override
    public String toString() {
        return super.toString() + " " +
                "0x" + Long.toHexString(
                buffer.getLong(40)) + " " + "0x" + Long.toHexString(
                buffer.getLong(48)) + " " + runList;
    }

    public static MftRecord createDefault(int recordNumber, String fileName, short attrNum) {
        // The single run buffer is one zero byte from allocate, so the run list holds only its end
        // marker. It covers one VCN from 0.
        return create(
                recordNumber,
                fileName,
                attrNum,
                0,
                Collections.singletonList(ByteBuffer.allocate(1)),
                1,
                1
        );
    }

    public static MftRecord create(int recordNumber,
                                   String fileName,
                                   short attrNum,
                                   long vcnstart,
                                   List index,
                                   long vcncount,
                                   int runSize) {
        int fileNameLength = fileName == null ? 0 : fileName.length();
        // The name goes at 64 with room for 2 bytes per character, and the run list follows,
        // aligned to 8. For example, a 4-character name puts the runs at 72.
        int pos = fileName == null ? 64 :
                (64 + fileName.length() * 2 + 7) & ~7;
        int bufferSize = pos + runSize;
        // The total is rounded up to 8; for example, pos 64 with runSize 1 gives 72.
        bufferSize = (bufferSize + 7) & ~7;
        ByteBuffer buffer = SectorDevice.allocateBuffer(bufferSize, false);
        buffer.putInt(recordNumber); //0
        buffer.putInt(buffer.capacity());//4
        buffer.put((byte) 1);//8
        buffer.put((byte) fileNameLength);//9
        buffer.putShort((short) (fileName == null ? 0 : 64));//10
        buffer.putShort((short) DEFAULT_FLAGS);//12
        buffer.putShort(attrNum);//14
        buffer.putLong(vcnstart);//16
        // The last VCN is the start plus the count minus one; for example, start 0 with count 1
        // gives 0.
        buffer.putLong((vcnstart + vcncount) - 1);//24
        buffer.putShort((short) pos);//32
        // The bytes from 34 to 63, size fields included, are not written here.
        buffer.position(64);
        if (fileName != null) {
            buffer.put(fileName.getBytes(Volume.NAME_CHARSET));
        }
        buffer.position(pos);
        ByteBuffer buffer1;
        // Each run buffer is cleared and copied whole; their total must fit the space reserved by
        // runSize, or put overflows.
        for(Object i : index){
            buffer1 = (ByteBuffer) i;
            buffer1.clear();
            buffer.put(buffer1);
        }
        MftRecord record = new MftRecord(recordNumber, buffer);
        record.markDirty((byte) 2);
        return record;
    }

    @Override
    public ClusterRun[] getExtents() {
        return getRunList().getExtents();
    }

    @Override
    public void setDataSize(int allocatedLength) {
    }

    @Override
    public int compareTo(Object o) {
        long l = ((MftRecord) o).segmentNumber;
        long l1 = segmentNumber;
        // Comparing instead of subtracting means large values cannot overflow the result.
        return l1 < l ?
                -1 : l1 == l ?
                0 :
                1;
    }
}
