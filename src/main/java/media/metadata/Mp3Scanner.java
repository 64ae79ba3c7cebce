/*
 * Reads ID3v2 frames and the first MPEG audio frame header of a file into an AudioTrack. scanTags
 * checks for an ID3 header and walks frames until the tag size or a zero id is reached. It then
 * calls readMpegHeader past the tag for frequency and duration; without a tag it calls it at
 * offset 0. Decoded charsets are cached lazily in CHARSETS, which shares indices with
 * CHARSET_NAMES.
 */
package media.metadata;

import app.util2.AppUtils;
import app.log.LogUtil;
import com.google.android.gms.internal.measurement.o3_2;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.logging.Level;
import storage.file.FileNode;

public abstract class Mp3Scanner {
	// Note: first null is NOT thread safe
	public final static Charset[] CHARSETS = new Charset[]{Charset.forName("ISO-8859-1"), null, null, null};
	
	static {
		// The result is discarded; if the charset were unsupported, Charset.forName would throw
		// and class initialisation would fail.
		Charset.forName("Shift_JIS");
	}
	
	public final static String[] CHARSET_NAMES = new String[]{CHARSETS[0].name(), "UTF-16", "UTF-16BE", "UTF-8"};
	public final static byte[] PNG_MAGIC = new byte[]{0x50, 0x4E, 0x47}, 
		JPEG_MAGIC = new byte[]{0x4A, 0x50, 0x47};
	
	public static void scanTags(FileNode file, final AudioTrack item) throws IOException {
		FileChannelReader reader = null;
		try {
			reader = new FileChannelReader(file, 512);
			reader.seek(0);
			ByteBuffer chan = reader.buffer;
			if (!reader.ensureAvailable(10)) {
				reader.close();
				return;
			}
			if (readUInt24(chan) != 0x494433) { // "ID3"
				readMpegHeader(item, reader, 0);
				reader.close();
				return;
			}
			Id3v2Tag tag;
			// Major version 2, 3 or 4 with revision 0 maps to tag versions 0, 1 or 2. Any other
			// value is treated as no tag.
			switch (chan.getShort()) {
				default:
					readMpegHeader(item, reader, 0);
					reader.close();
					return;
				case 0x200:
					tag = new Id3v2Tag(0, chan);
					break;
				case 0x300:
					tag = new Id3v2Tag(1, chan);
					break;
				case 0x400:
					tag = new Id3v2Tag(2, chan);
					break;
			}
			
			// jpegKind: image format is recognised but not recorded
			byte jpegKind = 0, idx = 0;
			frames:
			for (;;) {
				long pos;
				if ((pos = reader.getPosition()) >= tag.tagSize) {
					break;
				}
				if (!reader.ensureAvailable(10)) {
					break;
				}
				FrameHeader frame = tag.readFrameHeader(chan);
				if (frame.size < 0) {
					LogUtil.log(Level.FINE, "Mp3ID3TagScanner: Frame header len", file.getPath());
					break;
				}
				
				// pos marks the end of the frame body, and every case ends by seeking there,
				// however much of the body it read.
				pos = reader.getPosition() + frame.size;
				switch (frame.id) {
					default:
						break;
					case 0:
						break frames;
					case 0x504943: // PIC
					case 0x41504943: // APIC
						if (!reader.ensureAvailable(48)) {
							break;
						}
						int imgStart = (int)reader.getPosition();
						chan.get(); // text encoding
						if (frame.id == 0x504943) {
							byte[] RAW_JPEG = new byte[3];
							chan.get(RAW_JPEG);
							if (Arrays.equals(RAW_JPEG, JPEG_MAGIC)) {
								jpegKind = 1;
							} else if (Arrays.equals(RAW_JPEG, PNG_MAGIC)) {
								jpegKind = 2;
							}
						} else {
							StringBuilder imgType = new StringBuilder(10);
							for (;;) {
								byte ch = chan.get();
								// If a MIME string runs past 42 characters, the scan stops at once
								// and the MPEG header is not read.
								if (imgType.length() > 42) {
									reader.close();
									return;
								}
								if (ch == 0) {
									String mime = imgType.toString().toLowerCase();
									if (mime.endsWith("jpeg")
										|| mime.endsWith("jpg")) {
										jpegKind = 1;
									} else if (mime.endsWith("png")) {
										jpegKind = 2;
									}
									break;
								}
								imgType.append((char)ch);
							}
						}
						 
						byte cVal = chan.get(); // cover type
						while (chan.get() != 0 && reader.ensureAvailable(1)) { // description string
						}
						
						// a front cover (type 3) is not replaced
						if (idx != 3) {
							int imgPos = (int)reader.getPosition();
							// This is the image byte count left after the encoding, format, type
							// and description fields. For example, a 5000-byte frame whose fields
							// took 14 bytes gives 4986 bytes at imgPos.
							int imgLen = frame.size - imgPos + imgStart;
							if (imgLen > 0 && AudioTrack.addFrame(item, OffsetValue.create(imgLen, imgPos))) {
								// idx records the type of the last stored picture, so a stored
								// type-3 picture blocks all later ones.
								idx = cVal;
							}
						}
						break;
					case 0x54414C: // TAL
					case 0x54414C42: // TALB
						item.put(AudioTrack.KEY_ALBUM, tag.readText(reader, frame.size));
						break;
					case 0x544C45: // TLE
					case 0x544C454E: // TLEN
						String val = tag.readText(reader, frame.size);
						if (val != null) {
							try {
								val = val.trim();
								// Text in TLEN is taken as milliseconds. An Xing header read later
								// can replace it.
								item.setDuration(Integer.parseInt(val));
							} catch (NumberFormatException e) {}
						}
						break;
					case 0x545031: // TP1
					case 0x545032: // TP2
					case 0x54504531: // TPE1
					case 0x54504532: // TPE2
						// The first artist frame found is kept.
						if ((String)item.get(AudioTrack.KEY_ARTIST) == null) {
							item.put(AudioTrack.KEY_ARTIST, tag.readText(reader, frame.size));
						}
						break;
					case 0x54524B: // TRK
					case 0x5452434B: // TRCK
						item.setTrackNumber(tag.readText(reader, frame.size));
						break;
					case 0x545432: // TT2
					case 0x54495432: // TIT2
						item.put(MediaMetadata2.KEY_TITLE, tag.readText(reader, frame.size));
						break;
					case 0x50524956: // PRIV
						// Only a 34-byte body whose first 17 bytes equal AppUtils.tagBytes is
						// passed on, with the buffer positioned after one more byte.
						if (frame.size == 34 && reader.ensureAvailable(frame.size)) {
							byte[] KEY = AppUtils.tagBytes;
							byte[] ITUNES_KEY = new byte[17];
							chan.get(ITUNES_KEY);
							if (Arrays.equals(ITUNES_KEY, KEY)) {
								chan.get();
								AppUtils.findAlbumArt(item, file, chan);
							}
						}
						break;
				}
				reader.seek(pos);
			}
			// Frame audio starts after the 10-byte ID3 header plus tagSize.
			readMpegHeader(item, reader, tag.tagSize + 10);
			reader.close();
		} catch (Throwable e) {
			if (reader != null) {
				reader.close();
			}
			throw e;
		}
	}
	
	/**
	 * Needs 52 bytes at seek, or it returns silently. It switches the shared buffer to big-endian
	 * and returns early without changes on any reserved or invalid header field.
	 */
	public static void readMpegHeader(AudioTrack item, final FileChannelReader reader, long seek) {
		reader.seek(seek);
		if (!reader.ensureAvailable(52)) { // Frame Header, Xing-Header
			return;
		}
		// This is the length of the audio after the tag, and it is used for the bitrate-based
		// duration.
		long MPEG_LEN = reader.getSize() - seek;
		ByteBuffer bb = reader.buffer.order(ByteOrder.BIG_ENDIAN);
		if (bb.get() != -1) return;
		
		int versionInfo = bb.get() & 0xff;
		int CRC_Pos = versionInfo & 1;
		int layer = (versionInfo >> 1) & 3;
		int MPEG_ID = (versionInfo >> 3) & 3;
		// The top three bits must all be set. A version value of 1 and a layer value of 0 are
		// rejected.
		if (((versionInfo >> 5) & 7) != 7
			|| MPEG_ID == 1 || layer == 0) {
			return;
		}
				
		int idx2 = bb.get() & 0xff;
		int bitrate = idx2 >> 4; // bitrate index
		int frequency = idx2 >> 2 & 3;
		
		if (frequency >= 3 || bitrate == 0 || bitrate == 0xF) {
			return;
		}
		frequency = o3_2.V0[frequency];
		// The base frequency is halved for version 2 and quartered for version 0.
		if (MPEG_ID == 2) {
			frequency /= 2;
		} else if (MPEG_ID == 0) {
			frequency /= 4;
		}
		item.put(AudioTrack.KEY_FREQUENCY, frequency);
		
		int frameSize = 0;
		// frameSize is the per-frame multiplier used with the Xing frame count below; layer value
		// 1 with version 3 gives 1152.
		switch (layer) {
			case 1:
				frameSize = 576;
				if (MPEG_ID == 3) {
					frameSize += 576;
				}
				break;
			case 2:
				frameSize = 1152;
				break;
			case 3:
				frameSize = 384;
				break;
			default:
				return;
		}
		int channelMode = (bb.get() & 0xff) >> 6; // 00/01/10 Stereo, 11 Mono
		
		int goFrame = 0;
		// A clear CRC bit means 2 more bytes come before the side data.
		if (CRC_Pos == 0) {
			goFrame = 2;
		}
		// Only layer value 1 skips side data, 17 or 32 bytes for stereo and 9 or 17 for mono,
		// which decides where the Xing or Info tag is looked for.
		if (layer == 1) {
			switch (channelMode) {
				case 3: // Mono
					goFrame += MPEG_ID == 3 ? 17 : 9;
					break;
				default: // MPEG 1 ? 32 : 17
					goFrame += MPEG_ID == 3 ? 32 : 17;
					break;
			}
		}
		bb.position(bb.position()+goFrame);
		
		int tag = bb.getInt();
		if (tag != 0x58696E67 // Xing
			&& tag != 0x496E666F) { // Info
			// Without an Xing or Info tag, a duration already set from the tag is kept.
			if (item.getDuration() != null) {
				return;
			}
			short[] bitRateTable;
			switch (MPEG_ID) { 
				case 3:
					switch (layer) {
						case 1:
							bitRateTable = o3_2.Y0;
							break;
						case 2:
							bitRateTable = o3_2.X0;
							break;
						case 3:
							bitRateTable = o3_2.W0;
							break;
						default:
							return;
					}
					break;
				default:
					switch (layer) {
						case 3:
							bitRateTable = o3_2.Z0;
							break;
						default:
							bitRateTable = o3_2.a1;
					}
			}
			// The division is done before the multiplication. For example, 4000000 bytes and a
			// table value of 128 give 31250 × 8 = 250000.
			int msec = (int)((MPEG_LEN / (long)bitRateTable[bitrate]) * 8L);
			item.setDuration(msec); // ms
			return;
		}
		// Flag bit 1 means a frame count follows. For example, 1000 frames × 1152 × 10 / (48000 /
		// 100) gives 24000 ms.
		if ((bb.getInt() & 1) == 1) {
			item.setDuration((int)((long)bb.getInt() * frameSize * 10 / (frequency / 100)));
		}
	}
	
	public static int decodeSyncsafe(int s) {
		// Drops the top bit of each byte and joins the 7-bit groups; 0x00000201 decodes to 257.
		return s & 0x7F | (s & 0x7F00) >> 1 | (s & 0x7F0000) >> 2 | (s & 0x7F000000) >> 3;
	}
	
	public static int readUInt24(ByteBuffer b) {
		// Reads three bytes as an unsigned 24-bit value: a short shifted left 8 bits, ORed with
		// one byte.
		return ((b.getShort() & 0xFFFF) << 8) | (b.get() & 0xFF);
	}
	
}
