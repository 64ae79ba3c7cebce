/*
 * Exception carrying the failed command and the phase it failed in.
 */
package scsi;

public class CommandException extends errors.LunException {
    public final ScsiCommand command;
    public final Phase phase;

    public CommandException(String detail, ScsiCommand command, Phase phase) {
	super(detail);
	this.command = command;
	this.phase = phase;
    }

    @Override
    public String getMessage() {
	// A failure in STATUS for opcode 0x12, for example, appends 2-12.
	return super.getMessage() + " " + phase.ordinal() + "-" + Integer.toHexString(command.buffer.get(0) & 0xff);
    }
}
