/*
 * Failure of a SCSI command in the status phase, carrying the sense data that LunScanner.probeLun
 * inspects.
 */
package scsi;

public final class CommandFailedException extends CommandException {

    public final androidx.emoji2.text.w_2 senseData;

    public CommandFailedException(ScsiCommand command, androidx.emoji2.text.w_2 senseData) {
        super("Command Failed " + senseData, command, Phase.STATUS);
        this.senseData = senseData;
    }
}
