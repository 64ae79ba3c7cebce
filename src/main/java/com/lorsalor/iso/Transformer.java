/*
 * Box that maps a header and an already-read value to another Box.
 */
package com.lorsalor.iso;

import header.BoxHeader;

public interface Transformer extends Box {
    Box transform(BoxHeader box, Object value);
}
