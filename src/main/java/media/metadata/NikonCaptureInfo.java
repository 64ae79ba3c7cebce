/*
 * Reads a rotation value from a block located by the offset and length of a TagHeader.
 * readRotation checks a 4-byte marker and reads the size of the entry area. It then walks entries
 * that each have a 22-byte header, until one with the rotation id is found or the area ends.
 */
package media.metadata;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class NikonCaptureInfo extends TagHeader {
	public Short rotation;
	
	public NikonCaptureInfo(TagHeader head) {
		super(head.offset, head.length);
	}
	
	/**
	 * Returns false when the marker does not match or the entry area exceeds length. Otherwise it
	 * returns true, even if no rotation entry was found, in which case rotation stays null.
	 */
	public final boolean readRotation(SeekableReader src) throws IOException {
		int seek = offset;
		src.seek(seek);
		src.ensureAvailable(22);
		ByteBuffer bb = src.getBuffer();
		if (bb.getInt() != 0x7A86A940) {
			return false;
		}
		
		src.skip(14);
		// The area size is counted from the start of the block, so the 22 header bytes are added.
		int pos2 = bb.getInt() + 22;
		if (pos2 > length) {
			return false;
		}
		seek += pos2;
		
		while (src.getPosition() < seek) {
			src.ensureAvailable(22);
			int id = bb.getInt();
			src.skip(14);
			// The remaining 4 bytes are subtracted from the size to get the entry's data length.
			pos2 = bb.getInt() - 4;
			src.ensureAvailable(pos2);
			if (id == 0x76A43207) {
				rotation = Short.valueOf(bb.getShort());
				break;
			}
			// This moves past the data of an entry whose id did not match, to the next entry
			// header.
			src.skip(pos2);
		}
		return true;
	}
	
	@Override
	public final String toString() {
		return "NikonCapture: rotation" + "=" + rotation;
	}
}
