package androidx.emoji2.text;

import java.nio.ByteBuffer;

import media.metadata.SeekableReader;

/**
 * The app's own ByteBuffer holder under a minified name; the kind number picks its role.
 * Kind 7: a SeekableReader over a whole buffer held in memory (Vorbis comments).
 * Kind 9: the 24-byte REPORT LUNS response; kind 10: the 18-byte fixed-format sense data.
 */
public class w_2 implements SeekableReader {
    public final ByteBuffer X;
    public final int kind;

    public w_2(ByteBuffer buffer, int kind) {
        this.X = buffer;
        this.kind = kind;
    }

    public w_2(int kind, boolean direct) {
        this(usb.transfer.UsbDriver.allocBuffer(kind == 9 ? 24 : 18, direct), kind);
    }

    /** Copies as many bytes as both buffers allow from source to target. */
    public static void l(ByteBuffer source, ByteBuffer target) {
        int count = Math.min(source.remaining(), target.remaining());
        ByteBuffer slice = source.duplicate();
        slice.limit(slice.position() + count);
        target.put(slice);
        source.position(source.position() + count);
    }

    @Override
    public ByteBuffer getBuffer() {
        return X;
    }

    @Override
    public long getPosition() {
        return X.position();
    }

    @Override
    public long getSize() {
        return X.limit();
    }

    @Override
    public boolean seek(long position) {
        if (position < 0 || position > X.limit()) {
            return false;
        }
        X.position((int) position);
        return true;
    }

    @Override
    public void close() {
    }

    @Override
    public boolean skip(long distance) {
        return seek(X.position() + distance);
    }

    @Override
    public boolean ensureAvailable(int size) {
        return X.remaining() >= size;
    }

    @Override
    public void read(ByteBuffer buffer) {
        l(X, buffer);
    }

    @Override
    public String toString() {
        if (kind != 10) {
            return super.toString();
        }
        // Sense key, additional sense code and qualifier of fixed-format sense data.
        return String.format("key=%x asc=%02x ascq=%02x", X.get(2) & 0xf, X.get(12) & 0xff, X.get(13) & 0xff);
    }
}
