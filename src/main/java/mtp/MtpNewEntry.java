package mtp;

import java.nio.ByteBuffer;
import java.util.Date;

/**
 * The ObjectInfo of an object not yet on the device: the fixed 52 bytes, with the strings kept
 * aside until SendObjectInfo encodes them.
 */
public final class MtpNewEntry extends MtpObjectInfo {
	public Date modifiedDate;

	public MtpNewEntry() {
		super(0, ByteBuffer.allocate(52));
		needsEncoding = true;
	}
}
