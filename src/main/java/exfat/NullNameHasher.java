/*
 * Name hasher that flags no entry, hashes every name to 0, and reports itself ready.
 */
package exfat;

import java.nio.ByteBuffer;

public final class NullNameHasher extends NameHasher {
    @Override
    public final boolean onTableLoaded(int i, ByteBuffer byteBuffer) {
        return false;
    }

    @Override
    public final short findGlyphIndex(String str) {
        return 0;
    }

    @Override
    public final boolean isReady() {
        return true;
    }
}
