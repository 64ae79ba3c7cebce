package mtp;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A little-endian MTP container: length at 0, type at 4, code at 6, transaction id at 8 and the
 * parameters from 12.
 */
public class MtpContainer {
	public final ByteBuffer buffer;

	public MtpContainer(final int capacity) {
		this(ByteBuffer.allocate(capacity));
	}

	public MtpContainer(final ByteBuffer buffer) {
		this.buffer = buffer.order(ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * Parameter i, numbered from 1.
	 */
	public int d(final int i) {
		return buffer.getInt((i - 1) * 4 + 12);
	}

	public final int getTransactionId() {
		return buffer.getInt(8);
	}
}
