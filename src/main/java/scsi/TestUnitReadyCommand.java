/*
 * Describes a TEST UNIT READY command for one LUN, with maximum length 5000 and default flags
 * Integer.MIN_VALUE.
 */
package scsi;

/**
 * SCSI TEST UNIT READY command.
 */
public final class TestUnitReadyCommand extends ScsiCommand {

    public TestUnitReadyCommand(byte lun) {
        super(new byte[6], lun);
    }

    @Override
    public final int getMaxLength() {
        return 5000;
    }

    @Override
    public final int getDefaultFlags() {
        return Integer.MIN_VALUE;
    }
}
