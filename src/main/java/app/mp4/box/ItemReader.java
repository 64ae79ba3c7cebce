/*
 * Reads an int after skipping 4 bytes, and uses it as a box type when the inherited lookup finds
 * no reader. The target box is registered with the ReaderRegistrySet at construction, so that
 * set's filter accepts it.
 */
package app.mp4.box;

import header.BoxHeader;
import com.lorsalor.iso.Box;
import com.lorsalor.iso.BlockReader;
import com.lorsalor.iso.SkipReader;
import com.lorsalor.iso.ValueHolder;
import java.io.IOException;

public final class ItemReader extends SkipReader implements ValueHolder {
    public final BoxReader2 item;

    public ItemReader(ReaderRegistrySet registry, BoxReader2 referenceType) {
        item = referenceType;
        registry.registerBox(referenceType);
    }

    @Override
    public Object read(BoxHeader header, BlockReader in) throws IOException {
        in.skip(4);
        // The value is returned boxed as an Integer, the form transform checks for.
        return in.readInt(); // referenceId
    }

    @Override
    public Box transform(BoxHeader header, Object count) {
        // The inherited lookup gets null, so only this method's own retry uses the read value.
        Box reader = super.transform(header, null);
        if (reader == null && count instanceof Integer) {
            // retry with the read value as the type of an 8-byte header
            header = new BoxHeader(Long.valueOf(header.getSize()), ((Integer) count).intValue(), 8);
            reader = transform(header, null);
        }
        return reader;
    }

    @Override
    public Box getTarget() {
        return item;
    }
}
