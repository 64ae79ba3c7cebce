/*
 * Box that reads a value from a BlockReader, given the box's parsed header.
 */
package com.lorsalor.iso;

import header.BoxHeader;

import java.io.IOException;

public interface Reader extends Box {
    Object read(BoxHeader box, BlockReader f) throws IOException;
}
