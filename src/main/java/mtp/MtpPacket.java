/*
 * Builds and reads MTP containers: the short constructor makes a command, and the others wrap
 * received data whose parameters d reads by index.
 */
package mtp;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class MtpPacket extends MtpContainer {
	public final int mode;
	public MtpPacket() {
		super(32);
		this.mode = 1;
	}
	
	public MtpPacket(final ByteBuffer buffer) {
		super(
				ByteBuffer.allocate(buffer.remaining()).put(buffer));
		this.mode = 1;
	}

	// command container: type at offset 4, operation code at 6, parameters from 12
	public MtpPacket(final short command) {
		super(32);
		this.mode = 0;
		buffer.putShort(4, (short) 1);
		buffer.putShort(6, command);
		((Buffer) buffer).position(12);
	}

	@Override
	public final int d(final int i) {
		switch(this.mode){
			default:{
				return super.d(i);
			}
			case 1:{
				return buffer.getInt((i - 1) * 4 + 12);
			}
		}
	}

	/**
	 * Moves position to the end of the written parameter, never backwards, so position marks how
	 * many parameters are in use; e.g. setParam(3, v) writes at 20 and leaves position 24.
	 */
	public final void setParam(final int parameterNumber, final int value) {
		final int position = parameterNumber * 4 + 
				12;
		final ByteBuffer buffer = this.buffer;
		if (buffer.position() < position) {
            ((Buffer) buffer).position(position);
        }
		buffer.putInt((parameterNumber - 1) * 4 + 12, value);
    }
	
}
