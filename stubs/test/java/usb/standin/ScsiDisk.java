package usb.standin;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardOpenOption;

/**
 * Test stand-in, not the app's code: the SCSI side of a USB mass-storage drive (one LUN, 512-byte
 * blocks) backed by a disk-image file. It answers INQUIRY, TEST UNIT READY, REQUEST SENSE, READ
 * CAPACITY 10/16, MODE SENSE 6, REPORT LUNS and READ/WRITE 10/16 to and from the image. Data moves
 * between the image and the buffers' position..limit (scatter/gather), advancing their positions.
 * A transport (ScsiDiskInterface, or BulkOnlyDrive) hands it the LUN, the CDB and the
 * data-phase buffers.
 */
public final class ScsiDisk {
	public static final int BLOCK_SIZE = 512;
	public static final int GOOD = 0;
	public static final int CHECK_CONDITION = 1;

	final FileChannel image;
	final long blocks;
	/** Fixed-format sense data of the last failed command: key, additional sense code. */
	int senseKey;
	int senseCode;

	public ScsiDisk(File imageFile) throws IOException {
		image = FileChannel.open(imageFile.toPath(), StandardOpenOption.READ, StandardOpenOption.WRITE);
		blocks = image.size() / BLOCK_SIZE;
	}

	public void close() throws IOException {
		image.close();
	}

	/**
	 * Runs one command. Returns GOOD, or CHECK_CONDITION with the sense data set for REQUEST SENSE.
	 */
	public int execute(int lun, byte[] cdb, ByteBuffer[] data) {
		ByteBuffer command = ByteBuffer.wrap(cdb).order(ByteOrder.BIG_ENDIAN);
		int opcode = cdb[0] & 0xFF;
		if (opcode == 0x03) {
			ByteBuffer sense = ByteBuffer.allocate(18);
			sense.put(0, (byte) 0x70).put(2, (byte) senseKey).put(7, (byte) 10).put(12, (byte) senseCode);
			senseKey = 0;
			senseCode = 0;
			return dataIn(sense, cdb[4] & 0xFF, data);
		}
		if (opcode == 0xA0) {
			ByteBuffer luns = ByteBuffer.allocate(16);
			luns.putInt(0, 8);
			return dataIn(luns, command.getInt(6), data);
		}
		if (lun != 0) {
			return fail(0x05, 0x25); // ILLEGAL REQUEST, LOGICAL UNIT NOT SUPPORTED
		}
		senseKey = 0;
		senseCode = 0;
		switch (opcode) {
			case 0x00: // TEST UNIT READY
				return GOOD;
			case 0x12: { // INQUIRY
				ByteBuffer inquiry = ByteBuffer.allocate(36);
				inquiry.put(1, (byte) 0x80).put(2, (byte) 6).put(3, (byte) 2).put(4, (byte) 31);
				inquiry.position(8);
				inquiry.put("StandIn Disk image      1.0 ".getBytes(StandardCharsets.US_ASCII));
				return dataIn(inquiry.rewind(), cdb[4] & 0xFF, data);
			}
			case 0x1A: { // MODE SENSE(6): header only, not write-protected
				ByteBuffer mode = ByteBuffer.allocate(4);
				mode.put(0, (byte) 3);
				return dataIn(mode, cdb[4] & 0xFF, data);
			}
			case 0x25: { // READ CAPACITY(10)
				ByteBuffer capacity = ByteBuffer.allocate(8);
				capacity.putInt(0, blocks - 1 > 0xFFFFFFFFL ? -1 : (int) (blocks - 1)).putInt(4, BLOCK_SIZE);
				return dataIn(capacity, 8, data);
			}
			case 0x9E: { // READ CAPACITY(16), service action 0x10
				if ((cdb[1] & 0x1F) != 0x10) {
					return fail(0x05, 0x24);
				}
				ByteBuffer capacity = ByteBuffer.allocate(32);
				capacity.putLong(0, blocks - 1).putInt(8, BLOCK_SIZE);
				return dataIn(capacity, command.getInt(10), data);
			}
			case 0x28: // READ(10)
				return io(command.getInt(2) & 0xFFFFFFFFL, command.getShort(7) & 0xFFFF, data, false);
			case 0x2A: // WRITE(10)
				return io(command.getInt(2) & 0xFFFFFFFFL, command.getShort(7) & 0xFFFF, data, true);
			case 0x88: // READ(16)
				return io(command.getLong(2), command.getInt(10) & 0xFFFFFFFFL, data, false);
			case 0x8A: // WRITE(16)
				return io(command.getLong(2), command.getInt(10) & 0xFFFFFFFFL, data, true);
			default:
				return fail(0x05, 0x20); // ILLEGAL REQUEST, INVALID COMMAND OPERATION CODE
		}
	}

	int fail(int key, int code) {
		senseKey = key;
		senseCode = code;
		return CHECK_CONDITION;
	}

	/** Copies at most allocation bytes of the reply into the buffers. */
	static int dataIn(ByteBuffer reply, int allocation, ByteBuffer[] data) {
		reply.limit(Math.min(reply.capacity(), allocation));
		for (ByteBuffer buffer : data) {
			while (buffer.hasRemaining() && reply.hasRemaining()) {
				buffer.put(reply.get());
			}
		}
		return GOOD;
	}

	int io(long lba, long count, ByteBuffer[] data, boolean write) {
		if (lba < 0 || lba + count > blocks) {
			return fail(0x05, 0x21); // ILLEGAL REQUEST, LBA OUT OF RANGE
		}
		long position = lba * BLOCK_SIZE;
		long end = position + count * BLOCK_SIZE;
		try {
			for (ByteBuffer buffer : data) {
				ByteBuffer part = buffer.duplicate();
				part.limit(part.position() + (int) Math.min(part.remaining(), end - position));
				int moved = part.remaining();
				while (part.hasRemaining()) {
					int n = write ? image.write(part, position + moved - part.remaining())
							: image.read(part, position + moved - part.remaining());
					if (n < 0) {
						return fail(0x03, 0x11); // MEDIUM ERROR, UNRECOVERED READ ERROR
					}
				}
				buffer.position(buffer.position() + moved);
				position += moved;
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return GOOD;
	}
}
