/*
 * Maps codec id strings to MIME type strings through a static table filled once at class load;
 * getMimeType returns null for an id that is not in the table.
 */
package app.media.metadata;

import java.util.HashMap;

public final class CodecMimeTypes {
  public static final CodecMimeTypes INSTANCE = new CodecMimeTypes();
  public static final HashMap<String, String> mimeTypes = new HashMap<>();

  static {
    mimeTypes.put("A_AAC", "audio/mp4a-latm");
    mimeTypes.put("A_AC3", "audio/ac3");
    mimeTypes.put("A_DTS", "audio/vnd.dts");
    mimeTypes.put("A_EAC3", "audio/eac3");
    mimeTypes.put("A_FLAC", "audio/flac");
    // Both MPEG layer ids map to one MIME type, so the table cannot be inverted without losing an
    // entry.
    mimeTypes.put("A_MPEG/L2", "audio/mpeg");
    mimeTypes.put("A_MPEG/L3", "audio/mpeg");
    mimeTypes.put("A_MS/ACM", "audio/raw");
    mimeTypes.put("A_TRUEHD", "audio/true-hd");
    mimeTypes.put("V_MPEGH/ISO/HEVC", "video/hevc");
    mimeTypes.put("V_AV1", "video/av01");
    mimeTypes.put("V_MPEG4/ISO/AVC", "video/avc");
    mimeTypes.put("V_MPEG2", "video/mpeg2");
    mimeTypes.put("V_MS/VFW/FOURCC", "video/wvc1");
    mimeTypes.put("V_VP8", "video/x-vnd.on2.vp8");
    mimeTypes.put("V_VP9", "video/x-vnd.on2.vp9");
  }

  /**
   * The lookup is an exact, case-sensitive HashMap key match.
   */
  public final String getMimeType(String codecId) {return mimeTypes.get(codecId);}

}
