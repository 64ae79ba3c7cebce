/*
 * Read capacity command with a 12-byte block, first byte 0x25, and an 8-byte allocation length.
 */
package scsi;

public final class ReadCapacity10Command extends ScsiCommand {
    public ReadCapacity10Command(byte lun) {
        super(CDB, lun);
        allocLength = 8;
    }

    public final static byte[] CDB = new byte[12];

    static {
        CDB[0] = 0x25;
    }
}
