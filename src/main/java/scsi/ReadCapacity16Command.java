/*
 * Read capacity command with a 16-byte block: byte 0 is 0x9E, byte 1 is 0x10, and byte 13 holds
 * 32, matching allocLength.
 */
package scsi;

public final class ReadCapacity16Command extends ScsiCommand {
    public ReadCapacity16Command(byte lun) {
        super(CDB, lun);
        allocLength = 32;
    }

    public final static byte[] CDB = new byte[16];

    static {
        CDB[0] = (byte) 0x9E;
        CDB[1] = 0x10;
        CDB[13] = 32;
    }
}
