/*
 * Serves one MTP object as a random-access source. Each read holds the device lock while it fills
 * one of the connection's request packets and receives the data. Writing starts when writeTo,
 * flushTo or close first finds no output: sendObject then opens a channel that keeps the device
 * lock until it is closed and takes writes in the order they are made. An object that is closed
 * without being written still has its ObjectInfo sent, and its length becomes 0.
 */
package mtp;

import com.lorsalor.usb.mtp.MtpDeviceConnection;

import buffers.RandomAccessSource;
import buffers.SourceListener;
import buffers.WritableClusterSource;

import fat.OpenMode;

import java.nio.ByteBuffer;

import lombok.SneakyThrows;

import usb.transfer.CommandBlock;

/**
 * The data of one object as the source of a ChannelAdapter. Reads ask the device for the bytes at
 * a position: GetObject for the whole object, else GetPartialObject64 or GetPartialObject. Writes
 * go out in order through one SendObject of open size, started by the first write or the close.
 */
public final class MtpObjectStream implements WritableClusterSource, RandomAccessSource {
	public final MtpDeviceConnection connection;
	public final MtpObjectInfo objectInfo;
	public long position;
	public MtpOutputChannel output;

	public MtpObjectStream(final MtpDeviceConnection connection, final MtpObjectInfo objectInfo) {
		this.connection = connection;
		this.objectInfo = objectInfo;
	}

	/**
	 * SendObjectInfo, then the SendObject command; the returned channel holds the device lock
	 * until it is closed.
	 */
	public static MtpOutputChannel sendObject(final MtpDeviceConnection connection, final MtpObjectInfo objectInfo) {
		final MtpPacket response = connection.sendObjectInfo(objectInfo);
		// the device has made the object
		objectInfo.handle = response.d(3);
		final MtpPacket command = new MtpPacket((short) 4109);
		// The lock is taken only after SendObjectInfo has returned, and it is released here on any
		// failure; on success the returned channel holds it.
		connection.acquireDeviceLock();
		try {
			connection.sendCommand(command);
			return new MtpOutputChannel(connection, command, objectInfo, response);
		} catch (Throwable t) {
			connection.deviceLock.release();
			throw t;
		}
	}

	@Override
	public long length() {
		return objectInfo.length;
	}

	@Override
	public long size() {
		return objectInfo.length;
	}

	@Override
	public int getBlockSize() {
		return 4096;
	}

	@Override
	public int setPosition2(final long position) {
		this.position = position;
		if (output != null) {
			return Integer.MAX_VALUE / 2;
		}
		// The bytes left from position, capped at Integer.MAX_VALUE / 2: a length of 10000 at
		// position 4000 gives 6000, and at 12000 gives 0.
		return (int) Math.min(Math.max(objectInfo.length - position, 0), Integer.MAX_VALUE / 2);
	}

	@Override
	public RandomAccessSource getSource() {
		return this;
	}

	@Override
	public long getPosition() {
		return position;
	}

	@Override
	public void extend(final long length) {
		objectInfo.length = length;
	}

	@Override
	public void flushTo(final long position) {
		if (output == null) {
			// The size is marked as open, -1 both in the field and in the ObjectInfo's 32-bit
			// size, before it is sent; position is not used.
			objectInfo.length = -1L;
			objectInfo.buffer.putInt(8, -1);
			output = sendObject(connection, objectInfo);
		}
	}

	@Override
	public int read(final ByteBuffer dst, final long position) {
		// A read never goes past the end: a 5000-byte object read at 0 into 8192 free bytes asks
		// for 5000.
		final int count = (int) Math.min(dst.remaining(), objectInfo.length - position);
		final ByteBuffer part = dst.duplicate();
		part.limit(part.position() + count);
		final int handle = objectInfo.handle;
		final MtpPacket request;
		connection.acquireDeviceLock();
		try {
			// GetObject serves only a read of the whole object from 0; otherwise the 64-bit
			// partial request is used when the device lists the operation checked here, and the
			// 32-bit one when it does not.
			if (position == 0 && count == objectInfo.length) {
				request = connection.getObjectRequest;
				request.setParam(1, handle);
			} else if (connection.isSupportedOperation((short) -27199)) {
				request = connection.getPartialObject64Request;
				request.setParam(1, handle);
				request.setParam(2, (int) position);
				// The 64-bit offset is split into its low and high words: 0x100000200 gives 0x200
				// and 1.
				request.setParam(3, (int) (position >>> 32));
				request.setParam(4, count);
			} else {
				request = connection.getPartialObjectRequest;
				request.setParam(1, handle);
				request.setParam(2, (int) position);
				request.setParam(3, count);
			}
			connection.readData(request, part);
		} finally {
			connection.deviceLock.release();
		}
		return count;
	}

	@Override
	@SneakyThrows
	public int writeTo(final ByteBuffer buffer, final long position, final OpenMode mode) {
		if (output == null) {
			flushTo(position);
		}
		return output.write(buffer);
	}

	@Override
	public void close() throws MtpException {
		if (output == null) {
			flushTo(0);
			objectInfo.length = 0;
		}
		output.close();
	}

	@Override
	public void truncate(final long newLength) {
	}

	@Override
	public CommandBlock getMetadata() {
		return null;
	}

	@Override
	public boolean isReadOnly() {
		return false;
	}

	@Override
	public void setListener(final SourceListener listener) {
	}
}
