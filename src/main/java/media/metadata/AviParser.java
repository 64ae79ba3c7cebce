/*
 * Reads the header chunks at the start of a RIFF/AVI file into an AviMetadata without reading
 * frame data. It checks a fixed sequence of FOURCCs, then reads the main header for the duration,
 * stream count and frame size. It then walks one LIST per stream, turning audio and video stream
 * formats into AudioTrack and VideoMetadata entries. Each element is read little-endian. The
 * reader's buffer is read directly after ensureAvailable, and skip moves the reader in bounded
 * steps.
 */
package media.metadata;

import app.log.BufferedChannelReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import storage.file.FileNode;

// LIST{hdrl}{MainAVIHeader:avih, LIST{strl, {StreamHeader:strh, strf}}}
public final class AviParser implements MetadataFormat {
	/**
	 * The FOURCCs are byte-reversed so that they compare equal to little-endian readInt results.
	 */
	public static final int FOURCC_RIFF = Integer.reverseBytes(0x52494646);
	public static final int FOURCC_AVI = Integer.reverseBytes(0x41564920);
	public static final int FOURCC_LIST = Integer.reverseBytes(0x4C495354);
	public static final int FOURCC_HDRL = Integer.reverseBytes(0x6864726C);
	public static final int FOURCC_AVIH = Integer.reverseBytes(0x61766968);
	public static final int FOURCC_STRL = Integer.reverseBytes(0x7374726C);
	public static final int FOURCC_STRH = Integer.reverseBytes(0x73747268);
	public static final int FOURCC_STRF = Integer.reverseBytes(0x73747266);
	public static final int FOURCC_AUDS = Integer.reverseBytes(0x61756473),
		FOURCC_VIDS = Integer.reverseBytes(0x76696473);
	
	@Override
	public final boolean canParse(FileNode file) {
		return ".avi".equals(FileTypeDetector.getExtension(file.getName()));
	}
	
	@Override
	public final AviMetadata parse(FileNode file) throws IOException {
		AviMetadata item = new AviMetadata();
		BufferedChannelReader reader = new BufferedChannelReader(file.openReadChannel(), ByteOrder.LITTLE_ENDIAN);
		try {
		if (reader.readInt() != FOURCC_RIFF) {
			throw new IOException("Not RIFF");
		}
		reader.readInt(); // file-size - 8
		if (reader.readInt() != FOURCC_AVI) {
			throw new IOException("Not AVI");
		}
		if (reader.readInt() != FOURCC_LIST) {
			throw new IOException("Expected LIST");
		}
		reader.readInt();		
		if (reader.readInt() != FOURCC_HDRL) {
			throw new IOException("Expected hdrl");
		}
		if (reader.readInt() != FOURCC_AVIH) {
			throw new IOException("Expected AVI Header");
		}
		// The declared header size is ignored; the reads and skips below always consume exactly 56
		// bytes (4+8+4+4+4+4+4+4+4+16).
		reader.readInt(); // 56-byte
		int usPf = reader.readInt(); // microseconds per frame
		reader.skipBytes(8);
		reader.readInt(); // flags
		int totalFrames = reader.readInt();
		// This gives milliseconds; for example, 40000 µs per frame times 250 frames is 10000000
		// µs, or 10000 ms. The long product avoids int overflow.
		long dur = (long)usPf * totalFrames / 1000;
		item.put(AviMetadata.KEY_DURATION, (int)dur);
		reader.skipBytes(4);
		int streamCount = reader.readInt(); // audio + video
		reader.skipBytes(4);
		int width = reader.readInt();
		int height = reader.readInt();
		item.put((short)512, width);
		item.put((short)513, height);
		reader.skipBytes(16);
		
		// Lists that are not strl are skipped but still count toward streamCount.
		for (int i=0; i<streamCount; i++) {
			if (reader.readInt() != FOURCC_LIST) {
				throw new IOException("Expected LIST");
			}
			int sz = reader.readInt();
			if (sz < 4) {
				throw new IOException("Invalid LIST size");
			}
			ByteBuffer bb = reader.buffer;
			// This is the absolute end of the list: the reader's base position plus the offset in
			// its window plus the list size. The list size is counted from just after the size
			// field.
			long pos2 = reader.position + bb.position() + sz;

			if (reader.readInt() != FOURCC_STRL) {
				// The 4-byte type already read is part of sz, so only the rest is skipped.
				sz -= 4;
				skip(reader, sz);
				continue;
			}
			if (reader.readInt() != FOURCC_STRH) {
				throw new IOException("Expected strh");
			}
			sz = reader.readInt();
			if (sz < 4) {
				throw new IOException("Invalid strh size");
			}
			int fccType = reader.readInt();
			reader.skipBytes(sz-4);

			if (reader.readInt() != FOURCC_STRF) {
				throw new IOException("Expected strf");
			}
			reader.readInt(); // strf size
			
			if (fccType == FOURCC_AUDS) {
				AudioTrack track = new AudioTrack();
				
				// bb is the reader's window, so each direct get is preceded by ensureAvailable to
				// refill it.
				reader.ensureAvailable(2);
				short codec = bb.getShort();
				track.put((short)1025, codec);
				reader.ensureAvailable(2);
				track.put(AudioTrack.KEY_CHANNELS, bb.getShort());
				track.put(AudioTrack.KEY_FREQUENCY, reader.readInt());
				// Only for these two codec types does the format carry a bits-per-sample field
				// after 6 more bytes.
				if (codec == MetadataFormat.FORMAT_TYPE_1 || codec == FORMAT_TYPE_3) {
					reader.skipBytes(6);
					reader.ensureAvailable(2);
					track.put(AudioTrack.KEY_BITS, bb.getShort());
				}
				
				Short SHORT = AviMetadata.KEY_AUDIO_TRACKS;
				List<AudioTrack> list = (List<AudioTrack>)item.get(SHORT);
				if (list == null) {
					list = new ArrayList(2);
					item.put(SHORT, (List)list);
				}
				list.add(track);
			} else if (fccType == FOURCC_VIDS) {
				reader.skipBytes(4);
				VideoMetadata vid = new VideoMetadata();
				vid.put((short)512, reader.readInt());
				vid.put((short)513, reader.readInt());
				reader.skipBytes(4);
				
				byte[] bytes = new byte[4];
				reader.ensureAvailable(4);
				bb.get(bytes);
				// The four bytes are decoded with the platform default charset.
				vid.put((short)1025, new String(bytes));
				
				Short SHORT = AviMetadata.KEY_VIDEO_TRACKS;
				List<VideoMetadata> list = (List<VideoMetadata>)item.get(SHORT);
				if (list == null) {
					list = new ArrayList(2);
					item.put(SHORT, (List)list);
				}
				list.add(vid);
			}
			
			// This is the number of bytes between the current position and the end of the list.
			// Unread parts of strh or strf are passed over here, and a negative or oversized gap
			// ends the parse with an IOException.
			long pos3 = pos2 - (reader.position + bb.position());
			if (pos3 < 0 || pos3 > Integer.MAX_VALUE) {
				throw new IOException("Invalid stream list");
			}
			skip(reader, (int)pos3);
		}
		
		return item;
		} finally {
			reader.close();
		}
	}

	// The reader's window holds at most 512 bytes ahead, so longer skips (JUNK chunks) go in steps.
	private static void skip(BufferedChannelReader reader, int count) throws IOException {
		// For example, a count of 1200 skips 512, then 512, then 176.
		for (; count > 512; count -= 512) {
			reader.skipBytes(512);
		}
		reader.skipBytes(count);
	}
}
