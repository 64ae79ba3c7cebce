/*
 * Wraps decoder-specific bytes as one TypedBuffer, exposed as a one-element list through getItems.
 * toString reports only the buffer capacity, not the bytes.
 */
package app.mp4.box;

import java.util.Collections;
import java.util.List;

public final class DecoderSpecificInfo implements ItemProvider {
    public final TypedBuffer info;

    public DecoderSpecificInfo(TypedBuffer info) {
        this.info = info;
    }

    @Override // app.mp4.box.ItemProvider
    public final List getItems() {
        return Collections.singletonList(this.info);
    }

    public final String toString() {
        return "DecoderSpecificInfo{bytes=" + this.info.buffer.capacity() + "}";
    }
}
