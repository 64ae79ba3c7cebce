package scsi;

/**
 * Phase of a command transfer.
 */
public enum Phase {
	/**
	 * CommandException prints the ordinal, so reordering these values changes error messages.
	 */
	SEND, TRANSFER, STATUS;
}
