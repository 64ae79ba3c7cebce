/*
 * Returns either the raw payload bytes (kind 0) or a string (any other kind); the count handed in
 * by CountedReader is not used by either branch.
 */
package app.mp4.box;

import header.BoxHeader;
import com.lorsalor.iso.BlockReader;
import java.io.IOException;

/** Reads the payload either as raw bytes or as a string. */
public final class CountedValueReader extends CountedReader {
    public final int kind;

    public CountedValueReader(int kind, boolean has_count) {
        super(has_count);
        this.kind = kind;
    }

    @Override
    public Object readWithCount(BoxHeader header, BlockReader in, int count) throws IOException {
        switch (kind) {
            case 0:
                // payloadSize gets the same flag that decided whether CountedReader.read consumed
                // a leading integer.
                return in.readBytes((int) header.payloadSize(hasCount));
            default:
                return in.readString();
        }
    }
}
