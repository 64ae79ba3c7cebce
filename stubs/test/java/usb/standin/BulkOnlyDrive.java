package usb.standin;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Test stand-in, not the app's code: the USB face of the stand-in drive. A mass-storage device
 * (class 8, SCSI, Bulk-Only) with bulk IN 0x81 and OUT 0x02 that answers Bulk-Only Transport as a
 * real drive does: a 31-byte command block, the data phase, a 13-byte status block, GET MAX LUN and
 * the reset and endpoint requests. Like a real drive it takes only command blocks that carry the
 * standard signature "USBC"; any other halts both endpoints until they are cleared or reset.
 */
public final class BulkOnlyDrive implements ShadowBulkConnection.Handler {
	static final int CBW_SIGNATURE = 0x43425355;
	static final int CSW_SIGNATURE = 0x53425355;

	final ScsiDisk disk;
	boolean inHalted;
	boolean outHalted;
	/** The command waiting for its OUT data, with the data received so far. */
	ByteBuffer command;
	ByteBuffer dataOut;
	/** Data still to send, then the status block. */
	ByteBuffer dataIn;
	ByteBuffer status;

	public BulkOnlyDrive(ScsiDisk disk) {
		this.disk = disk;
	}

	/** Attaches the drive for the image as device id (see ShadowBulkConnection.attach). */
	public static UsbDevice attach(Context context, int id, File image) throws IOException {
		return ShadowBulkConnection.attach(context, id, ShadowBulkConnection.newInterface(0, 8, 6, 0x50,
				new UsbEndpoint(0x81, 2, 512, 0), new UsbEndpoint(0x02, 2, 512, 0)), new BulkOnlyDrive(new ScsiDisk(image)));
	}

	@Override
	public int bulkTransfer(int endpointAddress, byte[] buffer, int offset, int length) {
		ByteBuffer packet = ByteBuffer.wrap(buffer, offset, length).order(ByteOrder.LITTLE_ENDIAN);
		if ((endpointAddress & 0x80) != 0) {
			if (inHalted) {
				return -1;
			}
			ByteBuffer source = dataIn != null && dataIn.hasRemaining() ? dataIn : status;
			if (source == null) {
				return -1;
			}
			int n = Math.min(length, source.remaining());
			source.get(buffer, offset, n);
			if (source == status && !status.hasRemaining()) {
				status = null;
			}
			return n;
		}
		if (outHalted) {
			return -1;
		}
		if (dataOut != null) {
			int n = Math.min(length, dataOut.remaining());
			dataOut.put(buffer, offset, n);
			if (!dataOut.hasRemaining()) {
				run(command, dataOut.flip());
			}
			return n;
		}
		if (length != 31 || packet.getInt(offset) != CBW_SIGNATURE) {
			inHalted = true;
			outHalted = true;
			return -1;
		}
		ByteBuffer block = ByteBuffer.wrap(Arrays.copyOfRange(buffer, offset, offset + 31)).order(ByteOrder.LITTLE_ENDIAN);
		int dataLength = block.getInt(8);
		if (dataLength > 0 && (block.get(12) & 0x80) == 0) {
			command = block;
			dataOut = ByteBuffer.allocate(dataLength);
		} else {
			run(block, ByteBuffer.allocate(dataLength));
		}
		return 31;
	}

	/** Runs the command block's CDB on the disk with the data buffer, and queues data and status. */
	void run(ByteBuffer block, ByteBuffer data) {
		byte[] cdb = Arrays.copyOfRange(block.array(), 15, 15 + block.get(14));
		boolean in = (block.get(12) & 0x80) != 0;
		int result = disk.execute(block.get(13), cdb, new ByteBuffer[]{data});
		int residue = data.remaining();
		dataIn = in ? data.flip() : null;
		dataOut = null;
		command = null;
		status = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN).putInt(CSW_SIGNATURE).putInt(block.getInt(4))
				.putInt(residue).put((byte) result).flip();
	}

	@Override
	public int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length) {
		switch (request) {
			case 0xFE: // GET MAX LUN
			case 10: // GET INTERFACE
				buffer[offset] = 0;
				return 1;
			case 0xFF: // Bulk-Only Mass Storage Reset
				dataIn = null;
				dataOut = null;
				status = null;
				inHalted = false;
				outHalted = false;
				return 0;
			case 0: // GET STATUS: bit 0 = endpoint halted
				buffer[offset] = (byte) (requestType == 0x82 && ((index & 0x80) != 0 ? inHalted : outHalted) ? 1 : 0);
				buffer[offset + 1] = 0;
				return 2;
			case 1: // CLEAR FEATURE (ENDPOINT HALT)
				if ((index & 0x80) != 0) {
					inHalted = false;
				} else {
					outHalted = false;
				}
				return 0;
			default:
				return -1;
		}
	}
}
