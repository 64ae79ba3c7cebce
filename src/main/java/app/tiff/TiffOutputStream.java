/*
 * Wraps another stream and writes integers of a chosen byte width in either byte order.
 */
package app.tiff;

import java.io.IOException;
import java.io.OutputStream;

public final class TiffOutputStream extends OutputStream {
    public final OutputStream out;
    /**
     * 77 makes writeValue emit the most significant byte first; any other value emits the least
     * significant byte first.
     */
    public int byteOrder = 77;

    public TiffOutputStream(OutputStream out, int byteOrder) {
        this.byteOrder = byteOrder;
        this.out = out;
    }

    /**
     * Writes only the low amount bytes of value: writeValue(0x0102, 2) emits 01 02 with order 77
     * and 02 01 otherwise.
     */
    public final void writeValue(int value, int amount) throws IOException {
        byte[] buffer = new byte[amount];
        if (this.byteOrder == 77) {
            for (int pos = 0; pos < amount; pos++) {
                buffer[pos] = (byte) ((value >> (((amount - pos) - 1) * 8)) & 255);
            }
        } else {
            for (int pos = 0; pos < amount; pos++) {
                buffer[pos] = (byte) ((value >> (pos * 8)) & 255);
            }
        }
        write(buffer);
    }

    @Override // java.io.OutputStream
    public final void write(int b) throws IOException {
        this.out.write(b);
    }
}
