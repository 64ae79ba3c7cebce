/*
 * Performs blocking bulk transfers in one of two modes chosen by the constructor. Mode 0 uses a
 * buffer size computed from the SDK level and endpoints, calls the UsbFs native transfer on the
 * connection's file descriptor, and reports itself as async. Mode 1 uses a fixed 16 KiB chunk size
 * and loops over UsbDeviceConnection.bulkTransfer on the buffer's backing array. In both modes the
 * scatter transfer is a sequential loop over bulkTransfer.
 */
package usb.transfer;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.os.SystemClock;

import com.lorsalor.usb.UsbFs;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import report.ErrorReporter;

public final class SyncUsbDriver extends UsbDriver {
    public final int mode;

    public SyncUsbDriver(UsbDeviceConnection connection) {
        super(connection, 16 * 1024);
        mode = 1;
    }

    public SyncUsbDriver(UsbDeviceConnection connection, int sdkInt, UsbEndpoint[] endpoints) {
        super(connection, computeBufferSize(sdkInt, endpoints));
        mode = 0;
    }

    @Override
    public boolean isAsync() {
        switch (mode) {
            case 0:
                return true;
            default:
                return false;
        }
    }

    @Override
    public int bulkTransfer(ByteBuffer dst, UsbEndpoint endPoint, int timeout) throws UsbException {
        switch (mode) {
            case 0: {
                final int requested = dst.remaining();
                final boolean isDirect = dst.isDirect();

                final int read;
                try {
                // Direct buffers pass the buffer and its position. Heap buffers pass the backing
                // array at arrayOffset plus position. If the native library cannot be linked, the
                // LinkageError becomes UsbException -2.
                if (isDirect) {
                    read = UsbFs.bulkTransferDirect(connection.getFileDescriptor(), endPoint.getAddress(),
                            dst, dst.position(), requested, timeout);

                } else {
                    read = UsbFs.bulkTransfer(connection.getFileDescriptor(), endPoint.getAddress(),
                            dst.array(), dst.arrayOffset() + dst.position(), requested, timeout);
                }
                } catch (LinkageError e) {
                    // libusbfs is missing: the transfer fails like the device's own failures
                    throw new UsbException(-2, e.toString());
                }

                // The position advances only for a positive result. A result larger than requested
                // advances by requested and is reported, but the raw count is still returned.
                if (read == requested || read > 0 && read < requested) {
                    ((Buffer) dst).position(dst.position() + read);
                } else if (read > requested) {
                    ((Buffer) dst).position(dst.position() + requested);
                    ErrorReporter.getInstance().report(new IllegalStateException("Buffer Overflow, expected=" + requested + ", received=" + read));
                }
                return read;
            }
            default:
            case 1: {
                // This path needs an array-backed buffer, because it works on dst.array(). It
                // reads up to bufferSize per call, so a 40000-byte request at position 0 makes
                // calls of 16384, 16384 and 7232 bytes.
                final int totalRead = dst.limit();
                int offset = dst.position();
                final long start = SystemClock.elapsedRealtime();
                final byte[] array = dst.array();
                while (offset < totalRead) {
                    // Don't go over max buf size - i.e. 16k
                    final int len = Math.min(totalRead - offset, bufferSize);
                    final int read = connection.bulkTransfer(endPoint, array, dst.arrayOffset() + offset, len, timeout);
                    // A -1 counts as a timeout (-2) only once the whole timeout has elapsed since
                    // the first call. Bytes read by earlier chunks are then not reflected in the
                    // position.
                    if (read == -1) {
                        // Total time out
                        return SystemClock.elapsedRealtime() - start >= timeout ? -2 : -1;
                    }
                    offset += read;
                    if (read < len) {
                        // A short read
                        break;
                    }
                }
                final int transfered = offset - dst.position();
                ((Buffer) dst).position(offset);
                return transfered;
            }
        }
    }

    @Override
    public int bulkTransferScatter(ByteBuffer[] dsts, UsbEndpoint endPoint, int timeout) throws UsbException {
        // Both cases run the same loop. A negative result is returned at once, even after earlier
        // buffers were filled. A short buffer stops the loop and the sum so far is returned.
        switch (mode) {
            case 0: {
                int totalRead = 0;
                for (ByteBuffer buf : dsts) {
                    final int requested = buf.remaining();
                    int read = bulkTransfer(buf, endPoint, timeout);
                    if (read < 0) {
                        return read;
                    }
                    totalRead += read;
                    if (requested != read) {
                        break;
                    }
                }
                return totalRead;
            }
            default:
            case 1: {
                int totalRead = 0;
                for (ByteBuffer buf : dsts) {
                    final int requested = buf.remaining();
                    int read = bulkTransfer(buf, endPoint, timeout);
                    if (read < 0) {
                        return read;
                    }
                    totalRead += read;
                    if (requested != read) {
                        break;
                    }
                }
                return totalRead;
            }
        }
    }

}
