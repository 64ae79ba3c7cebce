/*
 * Gives the MIME type for a WAVEFORMATEX format tag. Two tags share "audio/raw" and two share
 * "audio/mpeg", and get returns null for any tag not listed.
 */
package app.media.seek;

import java.util.HashMap;
import java.util.Map;

/** MIME types of the WAVEFORMATEX format tags. */
public final class AudioCodecs {
    public static final Map<Integer, String> NAMES = new HashMap<>();

    static {
        NAMES.put(0x0001, "audio/raw");
        NAMES.put(0x0003, "audio/raw");
        NAMES.put(0x0050, "audio/mpeg");
        NAMES.put(0x0055, "audio/mpeg");
        NAMES.put(0x00FF, "audio/mp4a-latm");
        NAMES.put(0x2000, "audio/ac3");
        NAMES.put(0x2001, "audio/vnd.dts");
    }

    private AudioCodecs() {
    }
}
