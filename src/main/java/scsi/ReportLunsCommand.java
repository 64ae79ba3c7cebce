package scsi;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * SCSI REPORT LUNS command.
 */
public final class ReportLunsCommand extends ScsiCommand
        implements BlockProcessor {
    public static final byte[] cdb = new byte[12];

    static {
        // REPORT LUNS opcode (0xA0)
        cdb[0] = -96;
        // Low byte of the big-endian allocation length held in bytes 6 to 9; keep it equal to
        // allocLength below.
        cdb[9] = (byte) 24;
    }

    public ReportLunsCommand() {
        super(cdb, (byte) 0);
        allocLength = 24;
    }

    @Override
    public final int process(int blockIndex, ByteBuffer blockBuffer) {
        // big-endian 4-byte LUN list length at the index plus the 8 byte header, at most allocLength
        long listLength = blockBuffer.duplicate().order(ByteOrder.BIG_ENDIAN).getInt(blockIndex) & 0xFFFFFFFFL;
        return (int) Math.min(8 + listLength, allocLength);
    }
}
