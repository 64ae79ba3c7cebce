/*
 * Reader for count-prefixed data: read takes a leading int from the block reader and passes it,
 * with the header, to readWithCount.
 */
package com.lorsalor.iso;

import header.BoxHeader;

import java.io.IOException;

public abstract class IndexedReader implements Reader {
    @Override
    public Object read(BoxHeader box, BlockReader f) throws IOException {
        int count = f.readInt();
        return readWithCount(box, f, count);
    }

    public abstract Object readWithCount(BoxHeader box, BlockReader f, int count) throws IOException;
}
