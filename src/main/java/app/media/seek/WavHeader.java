/*
 * Reads 32-bit header fields at byte offsets 20 (scale), 24 (rate) and 32 (length) in the buffer's
 * byte order.
 */
package app.media.seek;

import java.nio.ByteBuffer;

public final class WavHeader extends BufferHeader {
    public final long getDurationUs() {
        // Multiplies in long before dividing. For example, scale 1, length 88200 and rate 44100
        // give 2000000 us.
        return (this.buffer.getInt(20) * 1000000L) * this.buffer.getInt(32) / this.buffer.getInt(24);
    }

    @Override
    public final String toString() {
        return "scale=" + this.buffer.getInt(20) + " rate=" + this.buffer.getInt(24) + " length=" + this.buffer.getInt(32) + " us=" + getDurationUs();
    }

    public WavHeader(ByteBuffer buffer) {
        super(buffer);
    }
}
