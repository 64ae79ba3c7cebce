/*
 * Base for commands that address blocks, with a 20-second timeout and a shift that LbaCommand uses
 * to turn byte lengths into block counts; toString assumes the instance is an LbaCommand.
 */
package scsi;

public abstract class AddressedCommand extends ScsiCommand {

    public final int shift;

    public AddressedCommand(byte[] buffer, byte lun, int shift) {
	super(buffer, lun, 20 * 1000);
	this.shift = shift;
    }
    
    @Override
    public String toString() {
	StringBuilder s = new StringBuilder();
	s.append(Integer.toHexString(buffer.get(0) & 0xff)).append(" ");
	LbaCommand command = (LbaCommand) this;
	java.nio.ByteBuffer buffer = command.buffer;
	final int lbaWidth = command.lbaWidth;
	long lba;
	switch (lbaWidth) {
	default:
	    lba = buffer.getLong(1 + 1);
	    break;
	case 0:
	    lba = buffer.getInt(1 + 1) & 0xffffffffL;
	    break;
	}
	s.append(Long.toHexString(lba)).append(" ");
	int transferLength;
	switch (lbaWidth) {
	default:
	    transferLength = buffer.getInt(8 + 2);
	    break;
	case 0:
	    transferLength = buffer.getShort(5 + 2) & 0xffff;
	    break;
	}
	// allocLength is printed as stored, so Write16Command's negated -4096 appears as fffff000.
	s.append(Integer.toHexString(transferLength)).append(" ").append(	Integer.toHexString(allocLength));
	return s.toString();
    }
}
