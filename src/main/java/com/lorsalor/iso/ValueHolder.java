package com.lorsalor.iso;

public interface ValueHolder extends IsoValue {
    IsoValue getTarget();
}
