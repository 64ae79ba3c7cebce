/*
 * Holds AVI-level metadata: an optional GPS pair and lists of video and audio track metadata.
 * AviParser fills these lists, and appendFields writes each nested track after the container's own
 * fields.
 */
package media.metadata;

import java.util.List;

public final class AviMetadata extends MediaMetadata2 {
	public final static Short KEY_AUDIO_TRACKS = (short)0x0100;
	public final static Short KEY_VIDEO_TRACKS = (short)0x0101;
	public final static Short KEY_GPS = (short)0x0105;
	
	public AviMetadata() {
		super(5);
	}
	
	@Override
	public final void appendFields(StringBuilder sb) {
		super.appendFields(sb);
		double[] gps = (double[]) get(KEY_GPS);
		if (gps != null) {
			// Only the first two entries of the GPS array are printed.
			sb.append(",gps=").append(gps[0]).append(',').append(gps[1]);
		}
		List<MimeMetadata> videos = getVideoTracks();
		if (videos != null) {
			// Each nested appendFields opens a brace without closing it, so the closing brace is
			// added here.
			for (MimeMetadata item: videos) {
				sb.append(", ");
				item.appendFields(sb);
				sb.append('}');
			}
		}
		List<MimeMetadata> audios = (List<MimeMetadata>) get(KEY_AUDIO_TRACKS);
		if (audios != null) {
			for (MimeMetadata item: audios) {
				sb.append(", ");
				item.appendFields(sb);
				sb.append('}');
			}
		}
	}
	
	public final List<MimeMetadata> getVideoTracks() {
		return (List<MimeMetadata>) get(KEY_VIDEO_TRACKS);
	}
}
