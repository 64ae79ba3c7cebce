/*
 * Same as the 10-byte read but with a 16-byte block, first byte 0x88 and last argument 1.
 */
package scsi;

public final class Read16Command extends LbaCommand {
    public Read16Command(byte lun, int blockCount) {
        super(READ16_CDB, lun, blockCount, 1);
    }

    public static final byte[] READ16_CDB = new byte[16];

    static {
        READ16_CDB[0] = (byte) 0x88;
    }
}
