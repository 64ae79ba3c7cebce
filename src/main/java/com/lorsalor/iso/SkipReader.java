/*
 * Registry that, when read itself, skips four bytes of the block reader and yields null instead of
 * a value.
 */
package com.lorsalor.iso;

import app.mp4.box.ReaderRegistry;

import header.BoxHeader;

import java.io.IOException;

public class SkipReader extends ReaderRegistry implements Reader {
    @Override
    public Object read(BoxHeader box, BlockReader f) throws IOException {
        f.skip(4L);
        return null;
    }
}
