/*
 * Chooses a reference table reader from the version in the top byte of the passed value and
 * returns it as the box to use. It registers itself with the ReaderRegistrySet on construction,
 * and getTarget returns this same instance.
 */
package app.mp4.box;

import header.BoxHeader;
import com.lorsalor.iso.Box;
import com.lorsalor.iso.BlockReader;
import com.lorsalor.iso.IndexedReader;
import com.lorsalor.iso.Reader;
import com.lorsalor.iso.Transformer;
import com.lorsalor.iso.ValueHolder;

/** Picks an {@link ArrayReader} by the version in the top byte and registers itself. */
public final class TypeReaderFactory extends IndexedReader implements Transformer, ValueHolder {

    public TypeReaderFactory(ReaderRegistrySet registry) {
        registry.registerBox(this);
    }

    @Override
    public Object readWithCount(BoxHeader header, BlockReader in, int typeAsCount) {
        // The shift is signed, so a value with its top bit set gives a negative version. Version 0
        // selects 16-bit entries and version 1 32-bit ones; every other version gives null.
        int version = typeAsCount >> 24;
        switch (version) {
            case 0:
                return new ArrayReader(4);
            case 1:
                return new ArrayReader(3);
        }
        return null;
    }

    @Override
    public Box transform(BoxHeader header, Object object) {
        // Anything that is not a Reader, including the null from an unknown version, becomes null.
        return object instanceof Reader ? (Reader) object : null;
    }

    @Override
    public Box getTarget() {
        return this;
    }
}
