package com.lorsalor.iso;

import header.BoxHeader;

public interface Transformer extends IsoValue {
    IsoValue transform(BoxHeader box, Object value);
}
