package mtp;

import java.nio.ByteBuffer;

/**
 * The ObjectInfo dataset of one object: storage id at 0, format at 4, 32-bit size at 8, parent
 * handle at 38, association type at 42 and description at 44, then from 52 the file name, the
 * dates and the keywords. needsEncoding marks strings not yet written into the buffer.
 */
public class MtpObjectInfo extends MtpDataPacket {
	public int handle;
	public long length;
	public String fileName;
	public String dateCreated;
	public String dateModified;
	public String keywords;
	public boolean needsEncoding;

	public MtpObjectInfo(final int handle, final ByteBuffer buffer) {
		super(buffer);
		this.handle = handle;
		this.length = this.buffer.getInt(8) & 0xFFFFFFFFL;
		if (this.buffer.limit() > 52) {
			this.buffer.position(52);
			fileName = readString();
			dateCreated = readString();
			dateModified = readString();
			keywords = readString();
			this.buffer.position(0);
		}
	}
}
