/*
 * Adds the tag version to the ID3v2 base and reads frame headers in the layout of that version.
 * Version 0 uses 3-byte ids and sizes, version 1 uses 4-byte ids with plain int sizes, and later
 * versions use 4-byte ids with synchsafe sizes.
 */
package media.metadata;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class Id3v2Tag extends Id3TagBase {
	public final int version;

	public Id3v2Tag(int versionNum, ByteBuffer src) throws IOException {
		super(versionNum, src);
		version = versionNum;
	}
	
	public final FrameHeader readFrameHeader(ByteBuffer chan) {
		switch (version) {
			case 0:
				// Both 24-bit fields go through readUInt24; this version has no flags.
				return new FrameHeader(Mp3Scanner.readUInt24(chan), Mp3Scanner.readUInt24(chan));
			case 1:
				int id = chan.getInt();
				int len = chan.getInt();
				// The two flag bytes are read and discarded.
				chan.getShort();
				return new FrameHeader(id, len);
		}
		int id = chan.getInt();
		int len = Mp3Scanner.decodeSyncsafe(chan.getInt());
		chan.getShort();
		return new FrameHeader(id, len);
	}
}
