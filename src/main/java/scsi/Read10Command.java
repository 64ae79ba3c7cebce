/*
 * Read command built on a 10-byte command block with first byte 0x28, passing 0 as LbaCommand's
 * last argument.
 */
package scsi;

public final class Read10Command extends LbaCommand {
    public Read10Command(byte lun, int blockCount) {
        super(READ10_CDB, lun, blockCount, 0);
    }

    public static final byte[] READ10_CDB = new byte[10];

    static {
        READ10_CDB[0] = (byte) 0x28;
    }
}
