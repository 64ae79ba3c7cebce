/*
 * Gives the MIME type for a FourCC read as a little-endian int. Each spelling, upper or lower
 * case, is its own key because the lookup is exact.
 */
package app.media.seek;

import java.util.HashMap;
import java.util.Map;

/** MIME types of the video compression codes (strf biCompression, little-endian FourCC). */
public final class VideoCodecs {
    public static final Map<Integer, String> NAMES = new HashMap<>();

    static {
        put("video/mjpeg", "MJPG", "mjpg");
        put("video/avc", "H264", "h264", "avc1", "AVC1", "X264", "x264");
        put("video/mp4v-es", "XVID", "xvid", "DIVX", "divx", "DX50", "FMP4", "fmp4", "MP4V", "mp4v");
        put("video/hevc", "HEVC", "hevc", "H265", "h265", "hvc1");
    }

    private static void put(String mime, String... codes) {
        for (String code : codes) {
            // The first character goes in the lowest byte, so "MJPG" becomes 0x47504A4D.
            NAMES.put(code.charAt(0) | code.charAt(1) << 8 | code.charAt(2) << 16 | code.charAt(3) << 24, mime);
        }
    }

    private VideoCodecs() {
    }
}
