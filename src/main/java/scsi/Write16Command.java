/*
 * WRITE(16) command with a 16-byte CDB and a 64-bit LBA layout, no default flags and a 10,000
 * maximum length.
 */
package scsi;

public final class Write16Command extends LbaCommand {

    public static final byte cdb[] = new byte[16];
    static {
	cdb[0] = (byte)0x8a;
    }
	
    public Write16Command(byte lun, int lbaShift) {
	super(cdb, lun, lbaShift, 1);
    }

    @Override
    public int getDefaultFlags() {
	return 0;
    }

    @Override
    public void setAllocLength(int allocLength) {
	// Always stored as a non-positive length
	if (allocLength > 0) {
	    // For example, encode with 4096 bytes stores -4096.
	    allocLength = -allocLength;
	}
	super.setAllocLength(allocLength);
    }

    @Override
    public int getMaxLength() {
	return 50 * 200;
    }
}
