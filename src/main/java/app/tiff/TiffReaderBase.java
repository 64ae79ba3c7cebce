/*
 * Reads 2- and 4-byte integers from a byte stream in the order held in byteOrder, which defaults
 * to 77. Each read fills a small buffer completely, then passes it with the order to o3_2's static
 * d or c to decode.
 */
package app.tiff;

import com.google.android.gms.internal.measurement.o3_2;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import app.codec.EncodingUnsupportedException;

public abstract class TiffReaderBase extends o3_2 {
    public int byteOrder = 77;

    public final int readShort(ByteArrayInputStream stream) throws IOException, EncodingUnsupportedException {
        int off = this.byteOrder;
        byte[] buf = new byte[2];
        int read = 0;
        // read may return fewer bytes than asked, so this loops until both bytes are in; a result
        // below 1 means the data ended early.
        while (read < 2) {
            int result = stream.read(buf, read, 2 - read);
            if (result >= 1) {
                read += result;
            } else {
                throw new IOException("Not a Valid TIFF File");
            }
        }
        return o3_2.d(0, off, buf);
    }

    public final int readInt(ByteArrayInputStream stream) throws IOException {
        int off = this.byteOrder;
        byte[] buf = new byte[4];
        int read = 0;
        // The same fill loop as readShort, for four bytes; a short stream raises IOException
        // before any decoding happens.
        while (read < 4) {
            int result = stream.read(buf, read, 4 - read);
            if (result >= 1) {
                read += result;
            } else {
                throw new IOException("Not a Valid TIFF File");
            }
        }
        return o3_2.c(0, off, buf);
    }
}
