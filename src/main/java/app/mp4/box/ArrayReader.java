package app.mp4.box;

import header.BoxHeader;
import app.log.BoxUtils;
import com.lorsalor.iso.BlockReader;
import com.lorsalor.iso.Reader;
import java.io.IOException;
import java.nio.ByteBuffer;

/** Reads a box payload into data lists, a byte range, text or an id with a table, by kind. */
public final class ArrayReader implements Reader {
    /**
     * Values other than 0 to 3, such as the 4 that TypeReaderFactory passes, reach readArray and
     * take its 16-bit branch.
     */
    public final int kind;

    public ArrayReader(int kind) {
        this.kind = kind;
    }

    @Override
    public Object read(BoxHeader header, BlockReader in) throws IOException {
        switch (kind) {
            case 0:
                ByteBuffer buffer = BoxUtils.readBuffer(header.payloadSize(false), in);
                // The first five bytes are skipped unread; the sixth keeps only its low five bits
                // as the first count, so the first list holds at most 31 entries.
                buffer.get();
                buffer.get();
                buffer.get();
                buffer.get();
                buffer.get();
                int count = 0x1f & buffer.get();
                byte[][] primary = new byte[count][];
                for (int i = 0; i < count; i++) {
                    // Each entry is an unsigned 16-bit length followed by that many bytes; a
                    // length running past the payload makes get throw BufferUnderflowException.
                    int length = 0xffff & buffer.getShort();
                    byte[] data = new byte[length];
                    buffer.get(data);
                    primary[i] = data;
                }
                // The second count keeps the whole byte, so up to 255 entries.
                count = 0xff & buffer.get();
                byte[][] secondary = new byte[count][];
                for (int i = 0; i < count; i++) {
                    int length = 0xffff & buffer.getShort();
                    byte[] data = new byte[length];
                    buffer.get(data);
                    secondary[i] = data;
                }
                return new DataItemList(primary, secondary);
            case 1:
                // This assumes the reader sits just past the header, so subtracting the header
                // size gives the box start; with position 108, header size 8 and size 40 the range
                // is 100 to 140.
                long offset = in.position() - header.getHeaderSize(false);
                return new ByteRange(offset, offset + header.getSize());
            case 2:
                return readText(header, in);
            case 3:
                return readArray(header, in);
            default:
                return readArray(header, in);
        }
    }

    public final ReferenceEntry readArray(BoxHeader header, BlockReader in) throws IOException {
        switch (kind) {
            case 3:
                // 32-bit id, count and entries
                int referenceId = in.readInt();
                int count = in.readInt();
                // Eight payload bytes go to the id and the count, and 4L keeps the product from
                // overflowing int; a payload of 20 allows at most 3 entries.
                if (count < 0 || 4L * count > header.payloadSize(false) - 8) {
                    throw new IOException("Invalid entry count " + count);
                }
                ByteBuffer buffer = ByteBuffer.wrap(in.readBytes(4 * count));
                return new ReferenceEntry(header.type, referenceId, buffer.asIntBuffer());
            default:
                // 16-bit id, count and entries
                referenceId = 0xffff & in.readShort();
                count = 0xffff & in.readShort();
                // The count is at most 65535, so count * 2 cannot overflow.
                buffer = ByteBuffer.wrap(in.readBytes(count * 2));
                return new ReferenceEntry(header.type, referenceId, buffer.asShortBuffer());
        }
    }

    private TextValue readText(BoxHeader header, BlockReader in) throws IOException {
        int offset;
        // The number of bytes skipped before the text depends on the box type; any other type is
        // rejected.
        switch (header.type) {
            case -1451722374: // '\u00a9xyz'
                offset = 4;
                break;
            case 1684108385: // 'data'
                offset = 8;
                break;
            default:
                throw new UnsupportedOperationException("only support types [data|@xyz]");
        }
        in.skip(offset);
        // The text runs to the end of the payload, so a 'data' box with a 20-byte payload yields
        // 12 bytes of text.
        int length = (int)header.payloadSize(false) - offset;
        byte[] data = in.readBytes(length);
        // The bytes are decoded with the platform default charset.
        return new TextValue(new String(data));
    }
}
