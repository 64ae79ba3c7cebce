/*
 * Storage info whose name and description strings are read from offset 26, in that order.
 */
package mtp;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class MtpStorage extends MtpDataPacket {
	
	public final int storageId;
	public final String name, description;
	
	public MtpStorage(final int id,final ByteBuffer buffer) {
		super(buffer);
		this.storageId=id;
		((Buffer) this.buffer).position(26);
		name=readString();
		description=readString();
	}
	
}
