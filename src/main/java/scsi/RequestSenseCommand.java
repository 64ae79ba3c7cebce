package scsi;

import com.lorsalor.usb.mass.MassStorageInterface;

/**
 * SCSI REQUEST SENSE command with an allocation length of 18 bytes.
 */
public final class RequestSenseCommand extends ScsiCommand {

    /**
     * Byte 4 is the allocation length, 18, and must stay equal to allocLength set in the
     * constructor.
     */
    public static final byte[] cdb =
    {3, (byte) (0x0), (byte) (0x0), (byte) (0x0), (byte) (18), (byte) (0x0)};

    public RequestSenseCommand(byte lun) {
        super(cdb, lun);
        allocLength = 18;
    }

    /**
     * Always fails with a status phase error.
     */
    @Override
    public final void execute(MassStorageInterface target)
            throws CommandException {
        throw new CommandException("Command Failed", this, Phase.STATUS);
    }
}
