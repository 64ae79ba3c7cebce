package exfat;

import java.nio.ByteBuffer;

/**
 * The exFAT name-hash hook (moved out of app.util2.AppUtils): NexusUsbApplication.onCreate installs
 * UpcaseNameHasher as instance; a volume mounted without it falls back to NullNameHasher.
 */
public abstract class NameHasher {
    public static NameHasher instance;

    public abstract boolean isReady();
    public abstract short findGlyphIndex(String name);
    public abstract boolean onTableLoaded(int tag, ByteBuffer bytes);
}
