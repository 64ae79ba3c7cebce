/*
 * Describes a WRITE(10) command for one LUN at a start address, passing the shared CDB template to
 * LbaCommand, with maximum length 10000 and zero default flags.
 */
package scsi;

/**
 * SCSI WRITE(10) command.
 */
public final class Write10Command extends LbaCommand {

    public static final byte[] cdb = new byte[10];

    static {
        // WRITE(10) opcode (0x2A)
        cdb[0] = 42;
    }

    public Write10Command(byte lun, int startAddress) {
        super(cdb, lun, startAddress, 0);
    }

    @Override
    public final int getMaxLength() {
        return 10000;
    }

    @Override
    public final int getDefaultFlags() {
        return 0;
    }
}
