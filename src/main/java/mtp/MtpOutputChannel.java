/*
 * A writable channel that streams an object's data to the device over the bulk-out endpoint. Data
 * passes through a buffer of one maximum packet, and runs of whole packets go straight from the
 * caller's buffer. close sends the last partial packet, reads the response, releases the device
 * lock and copies the storage id, parent handle and handle into the object info.
 */
package mtp;

import android.hardware.usb.UsbEndpoint;

import com.lorsalor.usb.mtp.MtpDeviceConnection;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

import usb.transfer.UsbDriver;

public final class MtpOutputChannel implements WritableByteChannel {
	
	public final MtpDeviceConnection connection;
	public final ByteBuffer buffer;
	public final UsbEndpoint endpoint;
	public final MtpObjectInfo entry;
	public final MtpPacket commandPacket;
	public final MtpPacket responsePacket;
	public final int maxPacketSize;
	/**
	 * Negating the packet size gives a mask that rounds a byte count down to whole packets when
	 * the size is a power of two; e.g. 512 turns 1300 into 1024.
	 */
	public final int chunkMask;
	/**
	 * Bytes still expected, or -1 when the object's length is unknown, in which case it is never
	 * decremented.
	 */
	public long remaining;
	public boolean open = true;
	
	public MtpOutputChannel(final MtpDeviceConnection conn, final MtpPacket cmd, final MtpObjectInfo oi, final MtpPacket resp) {
		final long n = oi.length;
		connection = conn;
		endpoint = connection.commandOutEndpoint;
		commandPacket = cmd;
		maxPacketSize = endpoint.getMaxPacketSize();
		chunkMask = -maxPacketSize;
		buffer = UsbDriver.allocBuffer(maxPacketSize,connection.transport.isAsync());
        remaining = n;
		// total container length, or -1 when unknown or too large for 32 bits
		int i = -1;
		if (n != -1L) {
			final long n2;
			// The 12 added bytes are the container header, e.g. a 1000-byte object gives 1012;
			// lengths above 32 bits or unknown lengths give -1.
			if ((n2 = n + 12L) <= 4294967295L) {
                i = (int)n2;
            }
		}
		MtpDeviceConnection.writeContainerHeader(buffer, cmd, i);
		entry = oi;
		responsePacket = resp;
	}

	/**
	 * Clears open first, so close cannot send twice, and releases the device lock even if the
	 * transfer or response read fails.
	 */
	public final void sendBuffer() throws MtpException{
		open = false;
		((Buffer) buffer).flip();
		try {
			connection.bulkTransfer(endpoint, buffer);
			connection.readResponse(commandPacket);
		}
		finally{
			connection.deviceLock.release();
		}
	}
	
	public final int writeChunk(final ByteBuffer b) throws MtpException {
        final int n = b.limit();
        final int n2 = buffer.remaining();
        // Limits the caller's buffer to the free space so put cannot overflow, and the original
        // limit is restored afterwards.
        if (b.remaining() > n2) {
            ((Buffer) b).limit(b.position() + n2);
        }
        int written = b.remaining();
        buffer.put(b);
        ((Buffer) b).limit(n);
        if (!buffer.hasRemaining()) {
            ((Buffer) buffer).flip();
            connection.bulkTransfer(endpoint, buffer);
            ((Buffer) buffer).flip();
            // After a full packet is sent, the rest is split: whole packets are sent from a
            // duplicate of the caller's buffer, and only the tail is copied. E.g. with 512-byte
            // packets and 1300 bytes left, 1024 go direct and 276 are buffered.
            final int remaining3 = b.remaining();
            // send whole packets straight from the caller's buffer
            if (remaining3 >= maxPacketSize) {
                final ByteBuffer duplicate = b.duplicate();
                final int n3 = remaining3 & chunkMask;
                ((Buffer) duplicate).limit(duplicate.position() + n3);
                connection.bulkTransfer(endpoint, duplicate);
                ((Buffer) b).position(b.position() + n3);
            }
            buffer.put(b);
            written += remaining3;
        }
        if (remaining != -1L) {
            remaining -= written;
        }
        return written;
    }

	@Override
	public final void close() throws MtpException{
		// A second close does nothing.
		if (!open) return;
		sendBuffer();
		final MtpPacket resp = responsePacket;
		final int storageId = resp.d(1);
		entry.buffer.putInt(0, storageId);
		final int parentHandle = resp.d(2);
		entry.buffer.putInt(38, parentHandle);
		entry.handle = resp.d(3);
	}

	@Override
	public final boolean isOpen() {
		return open;
	}

	@Override
	public final int write(final ByteBuffer buffer) throws MtpException {
		return writeChunk(buffer);
	}
	
	@Override
	public final String toString() {
        return entry.fileName;
    }
	
}
