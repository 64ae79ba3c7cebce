package app.media.seek;

import java.nio.ByteBuffer;

/** The main AVI header (avih). */
public final class AviHeaderBox extends BufferHeader {
    public AviHeaderBox(ByteBuffer buffer) {
        super(buffer);
    }
}
