package mtp;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * A little-endian MTP dataset. Strings are a count of UTF-16 units, the terminating 0 included,
 * followed by the units; the empty string is a single 0.
 */
public class MtpDataPacket {
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS", Locale.US);
	public ByteBuffer buffer;

	public MtpDataPacket(final ByteBuffer buffer) {
		this.buffer = buffer.order(ByteOrder.LITTLE_ENDIAN);
	}

	public static int stringSize(final String s) {
		return s == null || s.isEmpty() ? 1 : 1 + 2 * (s.length() + 1);
	}

	public final String readString() {
		final int count = buffer.get() & 0xFF;
		final StringBuilder sb = new StringBuilder(count);
		for (int i = 0; i < count; i++) {
			final char c = buffer.getChar();
			if (c != 0) {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public final void writeString(final String s) {
		if (s == null || s.isEmpty()) {
			buffer.put((byte) 0);
			return;
		}
		buffer.put((byte) (s.length() + 1));
		for (int i = 0; i < s.length(); i++) {
			buffer.putChar(s.charAt(i));
		}
		buffer.putChar((char) 0);
	}
}
