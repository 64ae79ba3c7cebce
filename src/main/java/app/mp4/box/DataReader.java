/*
 * Reads a payload made of a 32-bit data type, a 32-bit locale and then the value bytes, and
 * decodes the value according to the data type. The result is a DataEntry, except for types 21 and
 * 22, which return BoxUtils.readList directly.
 */
package app.mp4.box;

import app.log.BoxUtils;
import com.lorsalor.iso.BlockReader;
import com.lorsalor.iso.Box;
import com.lorsalor.iso.HasType;
import com.lorsalor.iso.Reader;
import header.BoxHeader;
import java.io.IOException;

public final class DataReader implements Box, HasType, Reader {
    /**
     * Zero means the data type is read from the payload; any other value overrides it and the
     * stored word is skipped.
     */
    public final int type;

    public DataReader(int type) {
        this.type = type;
    }

    @Override // com.lorsalor.iso.HasType
    public final int getType() {
        return 1684108385;
    }

    @Override // com.lorsalor.iso.Reader
    public final Object read(BoxHeader header, BlockReader blockReader) throws IOException {
        int dataType = this.type;
        if (dataType == 0) {
            dataType = blockReader.readInt();
        } else {
            blockReader.skip(4L);
        }
        int locale = blockReader.readInt();
        // The eight bytes subtracted are the data type and locale words already consumed, so a
        // 20-byte payload leaves 12 value bytes.
        int size = ((int) header.payloadSize(false)) - 8;
        Object value;
        if (dataType == 1) {
            // Decodes with the platform default charset.
            value = new String(blockReader.readBytes(size));
        } else if (dataType == 13 || dataType == 14 || dataType == 27) {
            // Types 13, 14 and 27 are not read here; only the current position and the length are
            // recorded.
            value = new ByteRange(size, blockReader.position());
        } else if (dataType == 127) {
            // Type 127 skips 16 bits, then takes two unsigned 16-bit values for TrackNumber.
            blockReader.readShort();
            value = new TrackNumber(blockReader.readShort() & 65535, blockReader.readShort() & 65535);
        } else if (dataType == 21) {
            return BoxUtils.readList(blockReader, size, true);
        } else if (dataType == 22) {
            return BoxUtils.readList(blockReader, size, false);
        } else {
            // Unrecognised types keep the raw bytes.
            value = blockReader.readBytes(size);
        }
        return new DataEntry(value, header.type, dataType, locale);
    }
}
