/*
 * Hashes a name by upper-casing it, encoding it as UTF-16LE, and folding each byte through
 * shiftRightWithCarry, keeping the low 16 bits. It flags an entry when bit 0x02 of its second byte
 * is set, and reports not ready.
 */
package exfat;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public final class UpcaseNameHasher extends NameHasher {
    public static final Charset CHARSET = Charset.forName("UTF-16LE");

    @Override
    public final boolean onTableLoaded(int i, ByteBuffer byteBuffer) {
        return (byteBuffer.get(i + 1) & 2) == 2;
    }

    @Override
    public final short findGlyphIndex(String str) {
        int i = 0;
        for (byte b : str.toUpperCase().getBytes(CHARSET)) {
            i = fat.FsUtils.shiftRightWithCarry(b, i);
        }
        return (short) i;
    }

    @Override
    public final boolean isReady() {
        return false;
    }
}
