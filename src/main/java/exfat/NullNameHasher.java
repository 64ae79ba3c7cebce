package exfat;

import java.nio.ByteBuffer;

import app.util2.AppUtils;

public final class NullNameHasher extends AppUtils {
    public NullNameHasher() {
        super(null);
    }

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
