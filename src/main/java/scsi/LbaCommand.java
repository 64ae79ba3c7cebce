/*
 * Adds an LBA width that selects how encode writes the address and block count into the big-endian
 * CDB.
 */
package scsi;

/**
 * Description: Command which supports LBA, like read or write.
 */
public abstract class LbaCommand extends AddressedCommand {

    public LbaCommand(byte[] buffer, byte lun, int shift, int lbaWidth) {
	super(buffer, lun, shift);
	this.lbaWidth = lbaWidth;
    }

    public final int lbaWidth;

    /**
     * Width 0 writes a 32-bit LBA at byte 2 and a 16-bit count at byte 7. Other widths write a
     * 64-bit LBA at byte 2 and a 32-bit count at byte 10. With shift 9, 4096 bytes become 8
     * blocks.
     */
    public final void encode(int transferLength, long lba) {
	switch (lbaWidth) {
	default:
	    setAllocLength(transferLength);
	    buffer.putLong(1 + 1, lba);
	    buffer.putInt(8 + 2, transferLength >>> shift);
	    break;
	case 0:
	    setAllocLength(transferLength);
	    buffer.putInt(1 + 1, (int) lba);
	    buffer.putShort(5 + 2, (short) (transferLength >>> shift));
	    break;
	}
    }
}
