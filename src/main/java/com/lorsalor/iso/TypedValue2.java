/*
 * Pairs an int type code with any value; toString renders the type through BoxHeader.typeName and
 * then appends the value through BoxUtils.append.
 */
package com.lorsalor.iso;

import header.BoxHeader;
import app.log.BoxUtils;

/**
 * A generic value with a type
 */
public final class TypedValue2 implements HasType {
    public final int type;
    public final Object value;

    public TypedValue2(int type, Object value) {
        this.type = type;
        this.value = value;
    }

    @Override
    public final int getType() {
        return this.type;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder(BoxHeader.typeName(this.type));
        Object obj = this.value;
        // A null value leaves only the type name.
        if (obj != null) {
            BoxUtils.append(obj, sb);
        }
        return sb.toString();
    }

}
