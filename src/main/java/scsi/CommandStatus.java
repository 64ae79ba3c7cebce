package scsi;

import android.hardware.usb.UsbEndpoint;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import usb.transfer.UsbDriver;
import usb.transfer.UsbException;

/**
 * The 13-byte Bulk-Only command status wrapper (signature, tag, residue, status), little-endian.
 */
public final class CommandStatus {
    public final ByteBuffer buffer;

    /** A status block of its own; kind 8 is the Bulk-Only status. */
    public CommandStatus(int kind, boolean direct) {
        this(UsbDriver.allocBuffer(13, direct));
    }

    private CommandStatus(ByteBuffer buffer) {
        this.buffer = buffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    /** The status block that arrived inside a payload, starting at offset. */
    public static CommandStatus wrap(int offset, ByteBuffer payload) {
        ByteBuffer view = payload.duplicate();
        view.limit(Math.min(view.capacity(), offset + 13)).position(offset);
        return new CommandStatus(view.slice());
    }

    /** Reads the status from the endpoint; returns the byte count or a negative error. */
    public int read(UsbDriver transport, UsbEndpoint endpoint, int timeout) throws UsbException {
        buffer.clear();
        int count = transport.bulkTransfer(buffer, endpoint, timeout);
        buffer.clear();
        return count;
    }
}
