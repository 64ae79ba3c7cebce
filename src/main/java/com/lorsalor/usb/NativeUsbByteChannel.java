/*
 * Moves bytes between ByteBuffers and a USB bulk endpoint through native calls from the usbfs
 * library, passing the connection's file descriptor and the endpoint address. transferBuffer picks
 * the direct-buffer or backing-array native call, advances the buffer position by the bytes moved,
 * and reports replies longer than requested. transferBuffers fills several buffers in order,
 * stopping at the first short or failed transfer.
 */
package com.lorsalor.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import j7.UsbTransferChannel;

import java.nio.ByteBuffer;

import m7.ErrorReporter;

public class NativeUsbByteChannel extends UsbTransferChannel {

    public NativeUsbByteChannel(UsbDeviceConnection connection, int bIterfaceNumber,
                                UsbEndpoint[] bulkEndpoints) {
        super(connection, findEndpoint(bIterfaceNumber, bulkEndpoints));
    }

    @Override
    public boolean usesBulkTransfer() {
        return true;
    }

    @Override
    public int transferBuffer(ByteBuffer dst, UsbEndpoint usbEndpoint, int timeoutMillis) {
        final int remaining = dst.remaining();
        int ret;
        // Direct buffers get their current position as the offset; heap buffers pass their array
        // with arrayOffset added, so a sliced buffer starts at its own first byte.
        if (dst.isDirect()) {
            ret = bulkTransferDirect(mConnection.getFileDescriptor(),
                    usbEndpoint.getAddress(), dst, dst.position(),
                    remaining, timeoutMillis);
        } else {
            ret = bulkTransfer(mConnection.getFileDescriptor(),
                    usbEndpoint.getAddress(), dst.array(),
                    dst.arrayOffset() + dst.position(),
                    remaining, timeoutMillis);
        }
        // Example: remaining 512 and ret 200 move the position by 200; zero or negative results
        // leave it unchanged.
        if (ret == remaining || (ret > 0 && ret < remaining)) {
            dst.position(dst.position() + ret);
        } else {
            // More bytes reported than requested: consume the buffer and report the overflow
            if (ret > remaining) {
                // Advancing by ret would pass the limit and throw, so the position stops at the
                // limit.
                dst.position(dst.position() + remaining);
                if (ErrorReporter.instance == null) {
                    ErrorReporter.instance = new ErrorReporter();
                }
                ErrorReporter.instance.report(
                        new IllegalStateException("Buffer Overflow, expected=" + remaining + ", received=" + ret));
            }
        }
        // The raw count goes back unchanged, so callers still see negative codes and overflow
        // sizes.
        return ret;
    }

    @Override
    public int transferBuffers(ByteBuffer[] bufs, UsbEndpoint usbEndpoint, int timeoutMillis) {
        int total = 0;
        int read = 0;
        for (final ByteBuffer buf : bufs) {
            // Read before the call, because transferBuffer moves the position.
            final int remaining = buf.remaining();
            read = transferBuffer(buf, usbEndpoint, timeoutMillis);
            if (read < 0) {
                break;
            }
            total += read;
            // Example: two 512-byte buffers whose first transfer returns 300 give a total of 300,
            // and the second buffer is never touched.
            if (remaining != read) {
                break;
            }
        }

        // A negative result discards the bytes counted from earlier buffers.
        return read >= 0 ? total : read;
    }

    public static native int bulkTransferDirect(int fileDescriptor, int bulkEndpointAddress, ByteBuffer buffer, int offset, int remaining, int timeoutMillis);

    public static native int bulkTransfer(int fileDescriptor, int bulkEndpointAddress, byte[] array, int offset, int remaining, int timeoutMillis);

    static {
        System.loadLibrary("usbfs");
    }
}
