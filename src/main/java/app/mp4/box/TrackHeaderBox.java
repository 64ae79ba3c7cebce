/*
 * Adds a track id, width and height to TimedBox. The constructor requires a 36-byte matrix, and
 * toString prints width and height only when they are non-zero.
 */
package app.mp4.box;

import java.nio.ByteBuffer;

public final class TrackHeaderBox extends TimedBox {
    public final float height;
    public final int trackId;
    public final float width;

    public TrackHeaderBox(long creationTime, long modificationTime, int timescale, long duration, int trackId, byte[] matrix, float width, float height) {
        super(creationTime, modificationTime, timescale, duration);
        this.trackId = trackId;
        // Any matrix length other than 36 throws before width and height are assigned.
        if (matrix.length != 36) {
            throw new IllegalArgumentException("Matrix must be 36 bytes");
        }
        ByteBuffer.wrap(matrix).asIntBuffer();
        this.width = width;
        this.height = height;
    }

    @Override // app.mp4.box.TimedBox
    public final long getDurationMillis() {
        // A duration of −1 is reported as −1 ms without dividing by the timescale.
        if (this.duration == -1) {
            return -1L;
        }
        return super.getDurationMillis();
    }

    @Override // app.mp4.box.TimedBox
    public final String toString() {
        StringBuilder sb = new StringBuilder(describeFields());
        sb.append(", id=");
        sb.append(this.trackId);
        float width = this.width;
        if (width != 0.0f) {
            sb.append(", width=");
            sb.append(width);
        }
        float height = this.height;
        if (height != 0.0f) {
            sb.append(", height=");
            sb.append(height);
        }
        sb.append("}");
        return sb.toString();
    }
}
