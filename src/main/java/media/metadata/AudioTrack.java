/*
 * Holds the metadata of one audio track in the inherited key map, under the Short keys declared
 * here. Mp3Scanner fills it from ID3 frames and MPEG headers, and AviParser fills it from AVI
 * stream formats. appendFields adds the frequency and channel count after the parent's fields.
 */
package media.metadata;

public final class AudioTrack extends MimeMetadata {
	public static final Short KEY_CHANNELS = (short)0x0301;
	public static final Short KEY_FREQUENCY = (short)0x0302;
	public static final Short KEY_BITS = (short)0x0303;
	
	// ID3
	public static final Short KEY_ARTIST = (short)0x0310;
	public static final Short KEY_ALBUM = (short)0x0311;
	public static final Short KEY_TOTAL_TRACKS = (short)0x0313;
	public static final Short KEY_LAST_FRAME = (short)0x03F0;
	
	public AudioTrack() {
		super(5);
	}
	
	/**
	 * Stores aii as the track's picture under KEY_LAST_FRAME and returns true. When both the
	 * stored value and aii are OffsetValue and aii has the lower offset, it keeps the stored value
	 * and returns false.
	 */
	public static boolean addFrame(AudioTrack item, AbstractImageInfo aii) {
		ImageInfo prev = (ImageInfo) item.get(KEY_LAST_FRAME);
		if (prev instanceof OffsetValue && aii instanceof OffsetValue) {
			if (((OffsetValue)aii).offset < ((OffsetValue)prev).offset)
				return false;
		}
		item.put(KEY_LAST_FRAME, aii);
		return true;
	}
	
	@Override
	public final void appendFields(StringBuilder sb) {
		super.appendFields(sb);
		Integer freq = (Integer) get(KEY_FREQUENCY);
		if (freq != null) {
			sb.append(",freq=").append(freq);
		}
		Short channels = (Short) get(KEY_CHANNELS);
		if (channels != null) {
			sb.append(",chan=").append(channels);
		}
	}
	
	/**
	 * For "3/12" it stores 3 under FORMAT_KEY and 12 under KEY_TOTAL_TRACKS. A part that is empty
	 * or does not parse as a short is skipped without error, and null input changes nothing.
	 */
	public final void setTrackNumber(String s) {
		if (s != null) {
			s = s.trim();
			String[] nums;
			// A slash at index 0 is not treated as a separator, so "/12" is parsed whole and then
			// dropped.
			if (s.indexOf('/') > 0) {
				nums = s.split("/");
			} else {
				nums = new String[]{s};
			}
			if (nums[0].trim().length() > 0) {
				try {
					put(FORMAT_KEY, Short.parseShort(nums[0]));
				} catch (NumberFormatException e) {}
			}
			if (nums.length > 1 && nums[1].trim().length() > 0) {
				try {
					put(KEY_TOTAL_TRACKS, Short.parseShort(nums[1]));
				} catch (NumberFormatException e) {}
			}
		}
	}
}
