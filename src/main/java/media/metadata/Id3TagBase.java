/*
 * Parses the flags and size from an ID3v2 header and decodes the text of ID3 text frames. The
 * constructor expects src to be positioned at the flags byte and leaves it after any extended
 * header. readText reads one frame body from a FileChannelReader's window; it picks a charset from
 * the encoding byte, guesses little-endian UTF-16 when there is no byte order mark, and drops one
 * trailing terminator.
 */
package media.metadata;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public abstract class Id3TagBase {
	public final int tagSize;
	
	public Id3TagBase(int version, ByteBuffer src) throws IOException {
		int extendedHeaderSize;
		int flag = src.get();
		// Setting flag bit 0x10 subtracts 10 from the synchsafe size.
		tagSize = Mp3Scanner.decodeSyncsafe(src.getInt()) - (((flag & 0x10) == 0x10) ? 10 : 0);
		if ((flag & 0x40) == 0x40) {
			switch (version) {
				case 0:
					extendedHeaderSize = 0;
					break;
				case 1:
					// The size field is 4 bytes and has already been read, and ext2 subtracts 4.
					// So for this version getInt() bytes are skipped after the field, and for
					// version 2 the decoded size minus 4.
					extendedHeaderSize = src.getInt() + 4;
					break;
				default:
					extendedHeaderSize = Mp3Scanner.decodeSyncsafe(src.getInt());
			}
			int ext2 = src.position() + extendedHeaderSize - 4;
			// For version 0 the size stays 0, so a set 0x40 bit always ends here with an
			// IOException.
			if (extendedHeaderSize <= 0 || ext2 >= src.limit()) {
				throw new IOException("Mp3ID3TagScanner: Extend Header error");
			}
			src.position(ext2);
		} 
	}
	
	/**
	 * The first byte of len is the encoding index, so at most len-1 bytes are decoded. It returns
	 * null when len bytes cannot be buffered or the index is outside CHARSETS. The cast below
	 * requires this object to be an Id3v2Tag.
	 */
	public final String readText(FileChannelReader chan, int len) {
		if (chan.ensureAvailable(len)) {
			ByteBuffer src = chan.buffer;
			int e = src.get();
			if (e >= Mp3Scanner.CHARSETS.length || e < 0) {
				return null;
			}
			int l2 = src.limit();
			// The limit is narrowed to this frame and restored from l2 before returning, so the
			// reader's window stays usable.
			src.limit(src.position() + len - 1);
			Charset chs;
			switch (((Id3v2Tag)this).version) {
				case 2:
					chs = Mp3Scanner.CHARSETS[e];
					if (chs == null) {
						chs = Charset.forName(Mp3Scanner.CHARSET_NAMES[e]);
						Mp3Scanner.CHARSETS[e] = chs;
					}
					break;
				default:
					if ((chs = Mp3Scanner.CHARSETS[e]) == null) {
						chs = Charset.forName(Mp3Scanner.CHARSET_NAMES[e]);
						Mp3Scanner.CHARSETS[e] = chs;
					}
					if (e == 1 && src.remaining() >= 6) {
						int p = src.position();
						// no byte order mark: equal odd bytes suggest little-endian text
						if ((src.get(p) & src.get(p+1)) != -2) {
							byte bom = src.get(p+1);
							if (bom == src.get(p+3) && bom == src.get(p+5)) {
								chs = Charset.forName("UTF-16LE");
							}
						}
					}
				break;
			}
			CharSequence title = "";
			if (src.hasRemaining()) {
				int end = src.limit();
				// Only one trailing terminator is removed: two zero bytes for UTF-16 and one for
				// other charsets.
				if (chs.name().startsWith("UTF-16")) {
					end -= 2;
					if (src.getShort(end) == 0) {
						src.limit(end);
					}
				} else {
					end--;
					if (src.get(end) == 0) {
						src.limit(end);
					}
				}
				title = chs.decode(src);
			}
			src.limit(l2);
			return title.toString();
		}
		return null;
	}
}
