/*
 * Base command holding the CDB as a big-endian view, the LUN, a timeout in milliseconds and a
 * length field that subclasses adjust. execute never returns normally. It requests sense data for
 * the LUN and throws CommandFailedException with it, or throws CommandException in the STATUS
 * phase if that request fails with an IOException.
 */
package scsi;

import androidx.emoji2.text.w_2;
import com.lorsalor.usb.mass.MassStorageInterface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class ScsiCommand {

	public final byte lun;
	public final int timeout;
	public final java.nio.ByteBuffer buffer;
	
	public int resultCode;
	public int allocLength;

	public ScsiCommand(final byte[] buffer, byte lun) {
		// Five-second default; AddressedCommand passes 20 seconds.
		this(buffer, lun, 5 * 1000);
	}
	public ScsiCommand(final byte[] buffer, byte lun, int timeout) {
		this.buffer = ByteBuffer.wrap(buffer);//Wrap lets us update the buffer live
		this.buffer.order(ByteOrder.BIG_ENDIAN);
		this.lun = lun;
		this.timeout = timeout;
	}

	public int getMaxLength() {
		return 250;
	}

	public int getDefaultFlags() {
		return -128;
	}

	public void execute(MassStorageInterface client)
			throws CommandException {
		Phase phase = Phase.STATUS;
		//try converting status to sense
		w_2 sense = new w_2(10,client.usesDirectBuffers());
		try {
			client.sendCommand(new RequestSenseCommand(lun), sense.X);
		} catch (java.io.IOException e2) {
			throw new CommandException("Command Failed", this, phase);
		}

		throw new CommandFailedException(this, sense);
	}

	public void setAllocLength(int alloc) {
		allocLength = alloc;
	}

	@Override
	public String toString() {
		String name = getClass().getSimpleName();
		StringBuilder s = new StringBuilder();
		// A suffix of Command, seven characters, is dropped, so InquiryCommand prints as Inquiry:
		// 12.
		if (name.endsWith("Command")) {
			s.append(name.substring(0, name.length() - 7));
		} else {
			s.append(getClass().getName());
		}
		s.append(": ").append(Integer.toHexString(buffer.get(0) & 0xff));
		return s.toString();
	}
}
