/*
 * Builds a mode sense command with byte 2 set to 0x3f and a 192-byte allocation; process returns
 * the unsigned byte at start plus one, so 0xff gives 256.
 */
package scsi;

import java.nio.ByteBuffer;

public final class ModeSenseCommand extends ScsiCommand implements BlockProcessor {
    public static final byte[] MODE_SENSE_CDB = new byte[]{0x1a, 0, 0, 0, (byte) 0xc0, 0};
    public ModeSenseCommand(byte lun) {
        super(MODE_SENSE_CDB, lun, 500);
        // Page code 0x3f
        buffer.put(2, (byte) 0x3f);
        allocLength = 192;
    }

    @Override
    public final int process(int start, ByteBuffer data) {
        return (data.get(start) & 0xff) + 1;
    }
}
