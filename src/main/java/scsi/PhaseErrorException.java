/*
 * Signals a phase error for a command, reported at the status phase.
 */
package scsi;

public final class PhaseErrorException extends CommandException {
    public PhaseErrorException(ScsiCommand command) {
        super("Phase Error", command, Phase.STATUS);
    }
}
