/*
 * Stands in as a driver with no connection and a buffer size of 0. Every transfer and endpoint
 * query fails with UsbException -3, and it reports itself as not asynchronous.
 */
package usb.transfer;

import android.hardware.usb.UsbEndpoint;

import java.nio.ByteBuffer;

public final class NullUsbDriver extends UsbDriver {
    public NullUsbDriver() {
        super(null, 0);
    }

    @Override
    public void cleanEndpoint(UsbEndpoint endpoint) throws UsbException {
        throw new UsbException(-3);
    }

    @Override
    public boolean isAsync() {
        return false;
    }

    @Override
    public boolean checkEndpointStatus(UsbEndpoint endpoint) throws UsbException {
        throw new UsbException(-3);
    }

    @Override
    public int bulkTransfer(ByteBuffer dst, UsbEndpoint endpoint, int timeout) throws UsbException {
        throw new UsbException(-3);
    }

    @Override
    public int bulkTransferScatter(ByteBuffer[] dsts, UsbEndpoint endPoint, int timeout) throws UsbException {
        throw new UsbException(-3);
    }
}
