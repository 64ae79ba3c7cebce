/*
 * Decodes the payloads of several fixed-layout boxes. The layout is chosen by the integer index
 * passed to the constructor, and getType maps the same index to a constant. readWithCount receives
 * the header, a BlockReader at the payload and a version/flags word, with the version taken as
 * versionFlags >> 24. It returns one value object: sample-size tables for indices 0 and 8, a
 * decoder config for 1, a single int for 2, spatial extents for 3, item extents for 4, association
 * tables for 5 and time headers for 6 and 7. Any other index yields a SampleEntry from readImage.
 * checkCount bounds counts taken from the file before arrays are allocated.
 */
package app.mp4.box;

import androidx.activity.h_2;
import app.log.BoxUtils;
import com.lorsalor.iso.BlockReader;
import com.lorsalor.iso.Box;
import com.lorsalor.iso.HasType;
import com.lorsalor.iso.IndexedReader;
import header.BoxHeader;
import app.mp4.sample.SampleEntry;
import java.io.IOException;
import java.nio.ByteBuffer;

public final class BoxReader2 extends IndexedReader implements Box, HasType {
    /**
     * Picks both the payload layout in readWithCount and the constant from getType. Indices 0 to 9
     * have their own cases and any other value falls to the defaults.
     */
    public final int type;

    public BoxReader2(int type) {
        this.type = type;
    }

    /**
     * Reads a field whose byte width is size and widens it to long. Width 0 consumes nothing and
     * yields 0. Widths 2 and 4 are masked to unsigned, and width 8 is returned as the raw long.
     * Any other width, including 1, throws IllegalArgumentException.
     */
    public static long readUnsigned(int size, ByteBuffer buffer) {
        switch (size) {
            case 0:
                return 0L;
            case 2:
                return buffer.getShort() & 0xffff;
            case 4:
                return BoxUtils.unsignedInt(buffer.getInt());
            case 8:
                return buffer.getLong();
            default:
                throw new IllegalArgumentException(h_2.m("Unexpected size: ", size));
        }
    }

    /**
     * Rejects a negative count, or one whose byte need exceeds payloadSize(false), before callers
     * allocate arrays sized from file data. For example, 1000 entries at 4 bytes need 4000 bytes,
     * so a 3000-byte payload throws.
     */
    private static void checkCount(BoxHeader header, int count, long byteCount) {
        if (count < 0 || byteCount > header.payloadSize(false)) {
            throw new IllegalArgumentException("Count: " + count + " exceeds box size");
        }
    }

    // Descriptor length: 7 bits per byte, the high bit is set while more bytes follow
    public static int readDescriptorSize(ByteBuffer buffer) {
        int size = 0;
        // At most four bytes are read, so the largest length is 2^28 − 1. For example, bytes 0x81
        // 0x10 give (1 << 7) + 16 = 144.
        for (int i = 0; i < 4; i++) {
            byte b = buffer.get();
            size = (size << 7) + (b & 127);
            if (b >= 0) {
                break;
            }
        }
        return size;
    }

    @Override // com.lorsalor.iso.HasType
    public final int getType() {
        // Each index from 0 to 9 maps to its own fixed constant, and every other index returns the
        // default one.
        switch (this.type) {
            case 0:
                return 1937013298;
            case 1:
                return 1702061171;
            case 2:
                return 1751411826;
            case 3:
                return 1769173093;
            case 4:
                return 1768714083;
            case 5:
                return 1768975713;
            case 6:
                return 1835296868;
            case 7:
                return 1836476516;
            case 8:
                return 1937011578;
            case 9:
                return 1347573335;
            default:
                return 1414024514;
        }
    }

    @Override // com.lorsalor.iso.IndexedReader
    public final Object readWithCount(BoxHeader header, BlockReader blockReader, int versionFlags) throws IOException {
        int type = this.type;
        // Index 0 is handled in the final else branch and index 1 after this inner block; every
        // other index is dispatched inside it.
        if (type != 0) {
            if (type != 1) {
                if (type == 2) {
                    // Skips the first four payload bytes and returns the int that follows, boxed.
                    blockReader.skip(4L);
                    return Integer.valueOf(blockReader.readInt());
                }
                if (type == 3) {
                    // Buffers the payload and takes width, then height, as signed 32-bit values.
                    ByteBuffer viewBuffer = BoxUtils.readBuffer(header.payloadSize(true), blockReader);
                    int width = viewBuffer.getInt();
                    int height = viewBuffer.getInt();
                    return new ImageSpatialExtents(width, height);
                }
                if (type == 4) {
                    // One 16-bit word packs four 4-bit sizes: offset size in bits 12–15, length
                    // size in bits 8–11, base-offset size in bits 4–7 and, for versions 1 and 2,
                    // index size in bits 0–3. For example, 0x4400 gives offset and length sizes of
                    // 4 and no base offset or index.
                    short sizes = blockReader.readShort();
                    int version = versionFlags >> 24;
                    int offsetSize = (61440 & sizes) >> 12;
                    int lengthSize = (sizes & 3840) >> 8;
                    int baseOffsetSize = (sizes & 240) >> 4;
                    // Versions 0 and 1 use a 16-bit item count and 16-bit item ids, while version
                    // 2 and above use 32-bit ones.
                    int itemCount = version < 2 ? blockReader.readShort() & 0xffff : blockReader.readInt();
                    ExtentBox[] items = new ExtentBox[itemCount];
                    int idSize = version < 2 ? 2 : 4;
                    // Only versions 1 and 2 carry a 16-bit construction-method field and a
                    // per-extent index.
                    int methodSize = (version == 1 || version == 2) ? 2 : 0;
                    int indexSize = (version == 1 || version == 2) ? sizes & 15 : 0;
                    for (int i = 0; i < itemCount; i++) {
                        // Buffers the fixed part of one item before reading straight from
                        // blockReader.buffer. That part is the id, the optional method field, a
                        // 16-bit field, the base offset and the 16-bit extent count.
                        blockReader.ensureAvailable(idSize + methodSize + 2 + baseOffsetSize + 2);
                        ByteBuffer byteBuffer = blockReader.buffer;
                        int itemId;
                        if (idSize == 1) {
                            itemId = byteBuffer.get();
                        } else if (idSize == 2) {
                            itemId = byteBuffer.getShort() & 0xffff;
                        } else {
                            if (idSize != 4) {
                                throw new UnsupportedOperationException(h_2.m("Size: ", idSize));
                            }
                            itemId = byteBuffer.getInt();
                        }
                        if (methodSize == 2) {
                            // The construction-method value is read and dropped.
                            byteBuffer.getShort();
                        }
                        // This 16-bit field is consumed without being kept.
                        byteBuffer.getShort();
                        long baseOffset = readUnsigned(baseOffsetSize, byteBuffer);
                        ExtentBox extentBox = new ExtentBox(itemId, baseOffset);
                        // The count is read as a signed short, and only a positive value fills
                        // extents; otherwise extents is not assigned here.
                        short extentCount = byteBuffer.getShort();
                        if (extentCount > 0) {
                            ByteRange[] extents = new ByteRange[extentCount];
                            for (int j = 0; j < extentCount; j++) {
                                // Each extent is buffered whole before its index (dropped), offset
                                // and length are read at their own widths. ByteRange throws for
                                // lengths of 2^32 or more.
                                blockReader.ensureAvailable(indexSize + offsetSize + lengthSize);
                                readUnsigned(indexSize, byteBuffer);
                                extents[j] = new ByteRange(readUnsigned(offsetSize, byteBuffer), readUnsigned(lengthSize, byteBuffer));
                            }
                            extentBox.extents = extents;
                        }
                        items[i] = extentBox;
                    }
                    return items;
                }
                if (type == 5) {
                    // The entry count is checked against the payload at one byte per entry before
                    // the array is allocated.
                    int entryCount = blockReader.readInt();
                    checkCount(header, entryCount, entryCount);
                    AssociationTable[] entries = new AssociationTable[entryCount];
                    int version = versionFlags >> 24;
                    // Flag bit 0 selects 16-bit property indices over 8-bit ones. Version 0 reads
                    // 16-bit item ids and later versions read 32-bit ones.
                    boolean wideIndexes = ((versionFlags & 16777215) & 1) != 0;
                    for (int i = 0; i < entryCount; i++) {
                        int itemId = version < 1 ? blockReader.readShort() & 65535 : blockReader.readInt();
                        blockReader.ensureAvailable(1);
                        // The per-item count is unsigned, from 0 to 255. With wide indices it is
                        // doubled into a byte length, so 3 indices become 6 bytes viewed as a
                        // ShortBuffer of 3.
                        int count = blockReader.buffer.get() & 255;
                        if (wideIndexes) {
                            count *= 2;
                        }
                        ByteBuffer wrap = ByteBuffer.wrap(blockReader.readBytes(count));
                        if (wideIndexes) {
                            entries[i] = new AssociationTable(itemId, wrap.asShortBuffer());
                        } else {
                            entries[i] = new AssociationTable(itemId, wrap);
                        }
                    }
                    return entries;
                }
                if (type == 6) {
                    int version = versionFlags >> 24;
                    // Version 1 stores both times and the duration as 64-bit values, and version 0
                    // stores them as unsigned 32-bit ones. Both have a 32-bit timescale before the
                    // duration and a trailing 16-bit field; any other version yields null.
                    // Constructor arguments are evaluated left to right, which matches the order
                    // of the buffer reads.
                    ByteBuffer buffer = BoxUtils.readBuffer(header.payloadSize(true), blockReader);
                    if (version == 1) {
                        return new MediaHeaderBox(buffer.getLong(), buffer.getLong(), buffer.getInt(), buffer.getLong(), buffer.getShort());
                    }
                    if (version == 0) {
                        return new MediaHeaderBox(BoxUtils.unsignedInt(buffer.getInt()), BoxUtils.unsignedInt(buffer.getInt()), buffer.getInt(), BoxUtils.unsignedInt(buffer.getInt()), buffer.getShort());
                    }
                    return null;
                } else if (type == 7) {
                    int version = versionFlags >> 24;
                    // Same time layout as index 6, without the trailing 16-bit field.
                    ByteBuffer buffer2 = BoxUtils.readBuffer(header.payloadSize(true), blockReader);
                    if (version == 1) {
                        return new TimedBox(buffer2.getLong(), buffer2.getLong(), buffer2.getInt(), buffer2.getLong());
                    }
                    if (version == 0) {
                        return new TimedBox(BoxUtils.unsignedInt(buffer2.getInt()), BoxUtils.unsignedInt(buffer2.getInt()), buffer2.getInt(), BoxUtils.unsignedInt(buffer2.getInt()));
                    }
                    return null;
                } else if (type != 8) {
                    // Any index outside 0 to 8 builds a SampleEntry through readImage.
                    return readImage(blockReader, versionFlags);
                }
                // A non-zero sampleSize means all samples share that size, so no table follows and
                // a ConstantIntArray of sampleCount copies is returned.
                int sampleSize = blockReader.readInt();
                int sampleCount = blockReader.readInt();
                if (sampleSize != 0) {
                    return new ConstantIntArray(sampleCount, sampleSize);
                }
                // Otherwise sampleCount 32-bit sizes follow. The check multiplies in long, so the
                // comparison cannot overflow.
                checkCount(header, sampleCount, sampleCount * 4L);
                ByteBuffer sizes = ByteBuffer.allocate(sampleCount * 4);
                blockReader.readFully(sizes);
                return new IntBufferArray(sizes);
            }
            // Index 1 parses a tag 3 descriptor from the buffered payload, then a nested tag 4 and
            // an optional tag 5. When tag 3 or tag 4 is missing, control falls through to return
            // null.
            ByteBuffer descriptor = BoxUtils.readBuffer(header.payloadSize(true), blockReader);
            if (descriptor.get() == 3) {
                readDescriptorSize(descriptor);
                // Skips two bytes. In the next flag byte, bit 7 adds a 2-byte field, bit 6 adds a
                // field sized by its first byte and bit 5 adds another 2-byte field, and each
                // present field is skipped.
                descriptor.position(descriptor.position() + 2);
                int flags = descriptor.get() & 255;
                if ((flags & 128) > 0) {
                    descriptor.position(descriptor.position() + 2);
                }
                if ((flags & 64) > 0) {
                    // The get() runs before position() is read, so this moves past the length byte
                    // plus that many bytes; a length byte of 5 moves 6 bytes forward.
                    descriptor.position((descriptor.get() & 255) + descriptor.position());
                }
                if ((flags & 32) > 0) {
                    descriptor.position(descriptor.position() + 2);
                }
                if (descriptor.get() == 4) {
                    readDescriptorSize(descriptor);
                    int objectTypeIndication = descriptor.get();
                    // The word packs the stream type in its top 6 bits and the buffer size in its
                    // low 24 bits. For example, 0x15000300 gives stream type 5 and buffer size
                    // 768.
                    int streamInfo = descriptor.getInt();
                    int streamType = (streamInfo >> 26) & 63;
                    int bufferSizeDB = streamInfo & 16777215;
                    int maxBitRate = descriptor.getInt();
                    int avgBitRate = descriptor.getInt();
                    if (descriptor.get() == 5) {
                        // Tag 5 brings decoder-specific bytes, which are copied whole into a
                        // TypedBuffer with type byte 0; without tag 5 the descriptor gets null.
                        byte[] info = new byte[readDescriptorSize(descriptor)];
                        descriptor.get(info);
                        return new DecoderConfigDescriptor(objectTypeIndication, streamType, bufferSizeDB, maxBitRate, avgBitRate, new DecoderSpecificInfo(new TypedBuffer((byte) 0, ByteBuffer.wrap(info))));
                    }
                    return new DecoderConfigDescriptor(objectTypeIndication, streamType, bufferSizeDB, maxBitRate, avgBitRate, null);
                }
            }
        } else {
            // Index 0 takes the field size from the low byte of the first int and rounds the byte
            // need up. For example, 5 samples at 4 bits need (20 + 7) / 8 = 3 bytes, which matches
            // the (5 + 1) / 2 bytes read for the nibble case.
            int fieldSize = blockReader.readInt() & 0xff;
            int sampleCount = blockReader.readInt();
            checkCount(header, sampleCount, (sampleCount * (long) fieldSize + 7) / 8);
            if (fieldSize == 4) {
                return new NibbleArray(blockReader.readBytes((sampleCount + 1) / 2), sampleCount);
            }
            if (fieldSize == 8) {
                return new SampleArray(blockReader.readBytes(sampleCount));
            }
            if (fieldSize == 16) {
                // 16-bit samples fill a buffer of twice the sample count.
                ByteBuffer samples = ByteBuffer.allocate(sampleCount * 2);
                blockReader.readFully(samples);
                return new SampleArray(samples);
            }
            // Field sizes other than 4, 8 or 16 are rejected.
            throw new IllegalArgumentException("Size: " + fieldSize + " must = [4|8|16]");
        }
        // Reached only when the index 1 payload lacks tag 3 or tag 4.
        return null;
    }

    /**
     * Builds a SampleEntry of kind 3 from a width, a height, a position derived from the reader
     * and a trailing int.
     */
    public final SampleEntry readImage(BlockReader blockReader, int versionFlags) throws IOException {
        int type = this.type;
        // Index 9 skips two bytes and buffers twelve. The int is read after width, height and one
        // ignored 16-bit field, and the last two buffered bytes stay unread. The position argument
        // is blockReader.position() plus 4.
        if (type == 9) {
            blockReader.skip(2L);
            ByteBuffer readBuffer = BoxUtils.readBuffer(12, blockReader);
            short width = readBuffer.getShort();
            short height = readBuffer.getShort();
            readBuffer.getShort();
            return new SampleEntry((short) 3, width, height, blockReader.position() + 4, readBuffer.getInt());
        }
        // Other indices read width and height directly. The position adds 4 for version 1 and 8
        // otherwise, and it is taken before the final readInt because arguments evaluate left to
        // right.
        short width = blockReader.readShort();
        short height = blockReader.readShort();
        return new SampleEntry((short) 3, width, height, (versionFlags >> 24) == 1 ? 4 + blockReader.position() : 8 + blockReader.position(), blockReader.readInt());
    }
}
