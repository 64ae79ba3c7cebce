package app.media.seek;

import java.nio.ByteBuffer;

/** A stream format (strf): BITMAPINFOHEADER for video, WAVEFORMATEX for audio. */
public final class StreamFormatBox extends BufferHeader {
    public StreamFormatBox(ByteBuffer buffer) {
        super(buffer);
    }
}
