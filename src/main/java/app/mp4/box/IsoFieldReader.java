/*
 * Parses three payload layouts chosen by the type given at construction. Type 0 builds an
 * ItemInfoEntry, type 1 loads a table of eight-byte entries into a LongBufferTable, and any other
 * type returns a single count. In every case firstField carries the box version in its top byte,
 * and readWithCount reads from the BlockReader at its current position.
 */
package app.mp4.box;

import app.log.BoxUtils;
import header.BoxHeader;
import com.lorsalor.iso.BlockReader;
import com.lorsalor.iso.IndexedReader;
import java.io.IOException;
import java.nio.ByteBuffer;

public final class IsoFieldReader extends IndexedReader {
	/**
	 * Picks which payload layout readWithCount parses; it is fixed for the object's life.
	 */
	public final int type;

	public IsoFieldReader(int type) {
		this.type = type;
	}

	@Override
	public final Object readWithCount(BoxHeader header, BlockReader reader, int firstField)
			throws IOException {
		switch (type) {
			case 0: {
				// The version is the top byte of firstField; for example, 0x02000000 gives version
				// 2.
				int version = firstField >>> 24;
				final long dataSize = header.payloadSize(true);
				final long endPosition = reader.position() + dataSize;
				// The fixed-width fields come from this buffer of the whole payload, while the
				// strings are read from the reader itself.
				final ByteBuffer buffer = BoxUtils.readBuffer(dataSize, reader);
				int itemID;
				int itemType;
				String itemName;
				String contentType;
				switch (version) {
					case 0:
					case 1:
						itemID = buffer.getShort() & 0xffff;
						buffer.getShort(); // item protection index
						// Seeking to endPosition minus the bytes left in the buffer puts the
						// reader just past what was consumed. For example, with a 30-byte payload
						// and 4 bytes read, it lands at start + 4.
						reader.seek(endPosition - buffer.remaining()); // the strings follow in the box
						itemName = reader.readString();
						contentType = reader.readString();
						if (reader.position() < endPosition) { // optional content encoding
							reader.readString();
						}
						// MIN_VALUE marks that versions 0 and 1 carry no item type.
						itemType = Integer.MIN_VALUE;
						break;
					default:
						// Version 2 has a 16-bit unsigned ID and version 3 a 32-bit one; any
						// higher version gets ID 0 and reads none.
						itemID = version == 2? buffer.getShort() & 0xffff : version == 3? buffer.getInt() : 0;
						buffer.getShort(); // item protection index
						itemType = buffer.getInt();
						reader.seek(endPosition - buffer.remaining()); // the strings follow in the box
						itemName = reader.readString();
						// Only a mime item carries a content type; every other item type gets
						// null.
						if (itemType == 0x6d696d65) { // mime
							contentType = reader.readString();
							if (reader.position() < endPosition) { // optional content encoding
								reader.readString();
							}
						} else {
							contentType = null;
						}
						break;
				}
				return new ItemInfoEntry(itemID, itemName, contentType, itemType);
			}
			case 1: {
				long entryCount = reader.readInt();
				// The int from readInt is sign-extended into the long, so a count with its high
				// bit set is negative and rejected. A count whose eight-byte entries would exceed
				// the payload is rejected too.
				if (entryCount < 0 || entryCount * 8 > header.payloadSize(true)) {
					throw new IOException("Invalid entry count: " + entryCount);
				}
				final ByteBuffer buffer = ByteBuffer.allocate((int) entryCount * 8); // read as two integers
				reader.readFully(buffer);
				return new LongBufferTable(buffer);
			}
			default:
				// Version 0 gives an unsigned 16-bit value; every other version gives a signed
				// 32-bit one.
				return (firstField >>> 24) == 0? reader.readShort() & 0xffff : reader.readInt();
		}
	}
}
