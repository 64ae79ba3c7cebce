package mtp;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The DeviceInfo dataset, read as far as the supported operations, kept sorted for searching.
 */
public final class DeviceInfo extends MtpDataPacket {
	public final short[] operations;

	public DeviceInfo(final ByteBuffer buffer) {
		super(buffer);
		try {
			// standard version, vendor extension id and version, then its description
			this.buffer.position(8);
			readString();
			// functional mode
			this.buffer.getShort();
			final int count = this.buffer.getInt();
			if (count < 0 || count > this.buffer.remaining() / 2) {
				throw new IllegalArgumentException("Invalid operation count: " + count);
			}
			operations = new short[count];
			for (int i = 0; i < count; i++) {
				operations[i] = this.buffer.getShort();
			}
		} catch (BufferUnderflowException e) {
			throw new IllegalArgumentException(e);
		}
		Arrays.sort(operations);
	}
}
