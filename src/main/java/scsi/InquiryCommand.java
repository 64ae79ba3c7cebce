/*
 * Six-byte inquiry CDB requesting 36 bytes, with allocLength set to the same 36.
 */
package scsi;

/**
 * Description:Inquiry command
 * 
 */
public final class InquiryCommand extends ScsiCommand {

    public static final byte[] INQUIRY_CDB = { 0x12,
	    0, 
	    0,
	    0,
	    36,//allocation length
	    0};
    
    public InquiryCommand(byte lun) {
	super(INQUIRY_CDB, lun);
	allocLength = 36;
    }
}
