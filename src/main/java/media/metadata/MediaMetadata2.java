/*
 * Base metadata map keyed by Short, with title and millisecond duration keys shared by all media
 * types. toString calls the overridable appendFields, which opens a brace and writes fields, and
 * then adds the closing brace. Subclasses call super first and then append their own fields.
 */
package media.metadata;

import app.log.SparseArray2;

public abstract class MediaMetadata2 extends SparseArray2 {
	public static final Short KEY_TITLE = (short)1;
	public static final Short KEY_DURATION = (short)2; // ms
	public static final Short KEY_OTHER = (short)3;
	
	public MediaMetadata2() {
		super();
	}
	
	public MediaMetadata2(int initialCapacity) {
		super(initialCapacity);
	}
	
	public final Integer getDuration() {
		return (Integer)get(KEY_DURATION);
	}
	
	public final void setDuration(int duration) {
		put(KEY_DURATION, duration);
	}
	
	public void appendFields(StringBuilder sb) {
		sb.append(getClass().getSimpleName());
		sb.append('{');
		String title = (String)get(KEY_TITLE);
		if (title != null) {
			sb.append("title=").append(title);
		}
		if (getDuration() != null) {
			// Milliseconds are printed as seconds; for example, 12345 prints as 12.345.
			sb.append(",dur=").append(getDuration().intValue() / 1000f);
		}
	}
	
	@Override
	public final String toString() {
		StringBuilder sb = new StringBuilder();
		appendFields(sb);
		return sb.append('}').toString();
	}
}
