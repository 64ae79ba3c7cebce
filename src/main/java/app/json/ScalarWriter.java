/*
 * Writes a single string or boolean into a ValueEncoderContext, with kind choosing which.
 */
package app.json;

import descriptor.ValueEncoder;
import descriptor.ValueEncoderContext;

import java.io.IOException;

public final class ScalarWriter implements ValueEncoder {
    public final int kind;

    public ScalarWriter(int kind) {
        this.kind = kind;
    }

    // kind 0 writes strings, any other kind writes booleans
    @Override
    public final void accept(Object value, Object context) throws IOException {
        // A value of the other type fails the cast with a ClassCastException, and a null Boolean
        // fails when unboxed.
        switch(kind) {
            case 0:
                value = (String)value;
                ((ValueEncoderContext)context).writeString(((String)value));
                return;
            default:
                value = (Boolean)value;
                ((ValueEncoderContext)context).writeBoolean(((Boolean)value).booleanValue());
        }
    }
}
