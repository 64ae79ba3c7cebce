/*
 * Performs bulk USB transfers with android UsbRequest objects queued asynchronously, keeping a
 * reusable request pool per endpoint number. A buffer larger than bufferSize is sliced into chunks
 * that are all queued before any wait, and completions must come back in queue order or the
 * transfer fails with -101. Each request records its buffer's starting position as client data, so
 * the byte count is the position difference after completion. cancelAll nulls the pools:
 * queueRequest then fails with -3, and completed requests are closed instead of recycled.
 */
package usb.transfer;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import compat.HardwareBufferFactory;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.TimeoutException;

public final class AsyncUsbDriver extends UsbDriver {
    public final ArrayDeque[] pendingRequests;

    public AsyncUsbDriver(UsbDeviceConnection connection, int sdkInt, UsbEndpoint... endpoints) {
        super(connection, computeBufferSize(sdkInt, endpoints));

        // The array is indexed by endpoint number, so it is sized to the highest number plus one.
        // Endpoints 1 and 2 give length 3 with slot 0 left null. An empty endpoint list gives
        // length 1.
        ArrayDeque[] queues = new ArrayDeque[1 + Arrays.stream(endpoints).mapToInt(UsbEndpoint::getEndpointNumber).max().orElse(0)];

        for (UsbEndpoint endpoint : endpoints) {
            queues[endpoint.getEndpointNumber()] = new ArrayDeque<UsbRequest>();
        }
        pendingRequests = queues;
    }

    @Override
    public void cancelAll() {
        for (int x = 0; x < pendingRequests.length; x++) {

            ArrayDeque<UsbRequest> pendingRequests = this.pendingRequests[x];
            this.pendingRequests[x] = null;

            if (pendingRequests != null) {
                for (; ; ) {
                    UsbRequest req = pendingRequests.pollFirst();
                    if (req == null)
                        break;

                    req.close();
                }
            }
        }
    }

    @Override
    public boolean isAsync() {
        return true;
    }

    @Override
    public int bulkTransfer(ByteBuffer dst, UsbEndpoint endPoint, int timeout) throws UsbException {
        final int requested = dst.remaining();
        if (requested <= bufferSize) {
            return transferOne(dst, endPoint, timeout);
        }

        final ByteBuffer[] bufs = splitBuffer(dst); // Restores position
        final int read = transferAll(bufs, endPoint, timeout);

        if (read == requested) {
            ((Buffer) dst).position(dst.limit());
        } else if (read > 0) {
            ((Buffer) dst).position(dst.limit() - requested + read);
        }
        return read;
    }

    @Override
    public int bulkTransferScatter(ByteBuffer[] dsts, UsbEndpoint endPoint, int timeout) throws UsbException {
        int result;
        // When every buffer fits in one request, all of them are queued together. Otherwise they
        // are transferred one at a time, and an oversized buffer is split first.
        if (Arrays.stream(dsts).mapToInt(ByteBuffer::remaining).anyMatch(remaining -> remaining > bufferSize)) {
            int total = 0;
            for (ByteBuffer dst : dsts) {
                final int requested = dst.remaining();
                if (requested > bufferSize) {
                    final ByteBuffer[] bufs = splitBuffer(dst); // Restores position
                    result = transferAll(bufs, endPoint, timeout);

                    if (result > 0) {
                        for (ByteBuffer buf : bufs) {
                            total += buf.position();
                        }
                        ((Buffer) dst).position(dst.position() + result);
                    }
                } else {
                    result = transferOne(dst, endPoint, timeout);
                    if (result > 0) {
                        total += result;
                    }
                }
                // The loop stops at the first buffer that came back short. It returns the bytes
                // gathered so far, or, if nothing was gathered, that buffer's own result, which
                // may be a negative code.
                if (result != requested) {
                    if (total != 0) {
                        result = total;
                    }
                    return result;
                }
            }
            result = total;
        } else {
            result = transferAll(dsts, endPoint, timeout);
        }
        return result;
    }

    /**
     * After cancelling, this polls completed requests and closes each one until it reaches the
     * cancelled request or nothing more is pending. Any other request that completes meanwhile is
     * closed too. Failures during this cleanup are swallowed.
     */
    public void cancelRequest(UsbRequest request) {
        request.cancel();
        try {
            // Try to cleanup, remove the canceled request
            UsbRequest canceledRequest;
            do {
                // Canceled or Returned?
                canceledRequest = HardwareBufferFactory.pollRequest(connection);
                if (canceledRequest == null)
                    break;
                canceledRequest.close();
            } while (canceledRequest != request);
        } catch (Exception error) {
            // We failed to cleanup the buffers
        }
    }

    /**
     * The chunk count is rounded up, so 40000 bytes with a bufferSize of 16384 give 3 slices. The
     * slices share the buffer's content. The last slice ends at the original limit, so only the
     * position needs restoring.
     */
    public ByteBuffer[] splitBuffer(ByteBuffer buffer) {
        final int start = buffer.position();
        final int limit = buffer.limit();
        // Split into chunks small enough for UsbRequest
        final ByteBuffer[] bufs = new ByteBuffer[(limit - start + bufferSize - 1) / bufferSize];

        for (int subStart = start, x = 0; subStart < limit; subStart += bufferSize, x++) {
            final int subLimit = Math.min(subStart + bufferSize, limit);
            ((Buffer) buffer).limit(subLimit);
            bufs[x] = buffer.slice();
            // Move to next block
            ((Buffer) buffer).position(subLimit);
        }

        // Restore state
        ((Buffer) buffer).position(start);
        return bufs;
    }

    /**
     * A pooled request is reused when one is free; otherwise a new one is created and initialized
     * for the endpoint. A missing pool gives -3, a failed initialize gives -1, and a failed queue
     * closes the request and gives -100.
     */
    public UsbRequest queueRequest(UsbEndpoint endpoint, ByteBuffer buf) throws UsbException {
        final int num = endpoint.getEndpointNumber();
        final ArrayDeque<UsbRequest> queue = pendingRequests[num];
        if (queue == null) {
            throw new UsbException(-3);
        }
        UsbRequest req = queue.pollFirst();
        if (req == null) {
            try {
                req = UsbRequest.class.newInstance();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            if (!req.initialize(connection, endpoint)) {
                throw new UsbException(-1);
            }
        }
        // Track the start of the transaction
        req.setClientData(buf.position());

        if (!req.queue(buf)) {
            req.close();
            throw new UsbException(-100);
        }
        return req;
    }

    /**
     * Returns the bytes moved, -1 when nothing arrived although the buffer had room, and -2 on
     * timeout after cancelling the request.
     */
    public int transferOne(ByteBuffer buf, UsbEndpoint endpoint, int timeoutMillis) throws UsbException {
        final UsbRequest sendReq = queueRequest(endpoint, buf);
        try {
            // wait for an offer
            final UsbRequest req = connection.requestWait(timeoutMillis);
            if (sendReq != req) {
                cancelRequest(sendReq);
                // An unexpected request was received
                throw new UsbException(-101);
            }
            long start = (Integer) sendReq.getClientData();
            long read = buf.position() - start;

            // Recycle the completed request
            final ArrayDeque<UsbRequest> queue = pendingRequests[req.getEndpoint().getEndpointNumber()];
            if (queue == null) {
                req.close();
            } else {
                queue.add(req);
            }
            if (read == 0 && buf.hasRemaining()) {
                return -1; // End of device
            }
            return (int) read;
        } catch (TimeoutException error) {
            cancelRequest(sendReq);
        }
        return -2; // Timeout
    }

    /**
     * If queueing fails part way, the requests already queued are cancelled before the exception
     * propagates. Completions are matched strictly in order. A slice that is not filled to its
     * limit ends the wait, and the finally block cancels every request after the last one that
     * completed. This includes the current one when a mismatch throws. A timeout returns -2 even
     * if earlier slices already delivered data.
     */
    public int transferAll(ByteBuffer[] bufs, UsbEndpoint endpoint, int timeoutMillis) throws UsbException {
        final UsbRequest[] requests = new UsbRequest[bufs.length];
        int pendingRequestIndex = 0;
        int pendingUsbRequestsIndex = 0;
        // Queue all of them so the host can drive them
        try {
            for (; pendingUsbRequestsIndex < bufs.length; pendingUsbRequestsIndex++) {
                final ByteBuffer byteBuffer = bufs[pendingUsbRequestsIndex];
                requests[pendingUsbRequestsIndex] = queueRequest(endpoint, byteBuffer);
            }
        } catch (UsbException e) {
            for (int x = 0; x < pendingUsbRequestsIndex; x++) {
                cancelRequest(requests[x]);
            }
            throw e;
        }

        int read = 0;
        try {
            // wait for an offer as device sends back data
            while (pendingRequestIndex < bufs.length) {
                final ByteBuffer byteBuffer = bufs[pendingRequestIndex];
                final UsbRequest request = requests[pendingRequestIndex];
                final UsbRequest req = connection.requestWait(timeoutMillis);
                if (request != req) {
                    // An unexpected request was received
                    throw new UsbException(-101);
                }
                final long end = byteBuffer.position();
                // Update how much read and increment to next
                read += end - (Integer) request.getClientData();
                pendingRequestIndex++;

                // cleanup here, don't add to the list of something went bad earlier
                final ArrayDeque<UsbRequest> queue = pendingRequests[req.getEndpoint().getEndpointNumber()];
                if (queue == null) {
                    req.close();
                } else {
                    queue.add(req);
                }
                // If last buffer was not fully read, we are done.
                if (byteBuffer.limit() != end) {
                    break;
                }
            }
        } catch (TimeoutException error) {
            return -2; // Time out, caller sorts it out
        } finally {
            // Clean up any outstanding USB requests.
            for (; pendingRequestIndex < pendingUsbRequestsIndex; pendingRequestIndex++) {
                cancelRequest(requests[pendingRequestIndex]);
            }
        }
        if (read == 0) {
            return -1; // End of device
        }
        return read;
    }

}
