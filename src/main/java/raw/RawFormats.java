package raw;

import app.decoder.DecoderRegistry;
import app.media.metadata.BaseExtractor;
import app.media.metadata.ExifReader;

/**
 * Camera RAW entries are shown from their RAW data (not their embedded preview) only with the
 * "always" LibRaw setting.
 */
public final class RawFormats {
    public static boolean isRaw(BaseExtractor entry) {
        return entry instanceof ExifReader && DecoderRegistry.rawDecoder != null && DecoderRegistry.alwaysUse;
    }
}
