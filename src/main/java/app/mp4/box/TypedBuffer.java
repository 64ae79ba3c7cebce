package app.mp4.box;

import java.nio.ByteBuffer;
import java.util.List;

/** A buffer tagged with a one-byte type. */
public final class TypedBuffer {
    public final byte type;
    public final ByteBuffer buffer;

    public TypedBuffer(byte type, ByteBuffer buffer) {
        this.type = type;
        this.buffer = buffer;
    }

    /** Returns the buffer of the first entry with the given type, or null. */
    public static ByteBuffer findBuffer(byte metaformat, List<TypedBuffer> tracks) {
        for (TypedBuffer track : tracks) {
            if (metaformat == track.type) {
                return track.buffer;
            }
        }
        return null;
    }
}
