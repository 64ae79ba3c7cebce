/*
 * Base for the bulk transfer drivers. It holds the device connection and the largest transfer size
 * one request may carry. It also has a factory that picks the implementation by model name, and
 * the standard endpoint control requests shared by those drivers.
 */
package usb.transfer;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.os.Build;

import java.nio.ByteBuffer;
import java.util.Arrays;

import report.ErrorReporter;

public abstract class UsbDriver {
    public final int bufferSize;
    public final UsbDeviceConnection connection;

    public UsbDriver(UsbDeviceConnection connection, int bufferSize) {
        this.connection = connection;
        this.bufferSize = bufferSize;
    }

    public static ByteBuffer allocBuffer(int bufferSize, boolean isDirect) {
        return isDirect ? ByteBuffer.allocateDirect(bufferSize) : ByteBuffer.allocate(bufferSize);
    }

    /**
     * The result is 16 KiB when running below Android P or when any endpoint's max packet size
     * differs from 1024; otherwise it is 512 KiB.
     */
    public static int computeBufferSize(int sdkInt, UsbEndpoint[] endpoints) {
        return sdkInt < Build.VERSION_CODES.P || Arrays.stream(endpoints).anyMatch(e -> e.getMaxPacketSize() != 1024) ? 16 * 1024 : 512 * 1024;
    }

    /**
     * "sync" selects the fixed 16 KiB array-based mode, "async" selects the request-queue driver,
     * and any other name selects the native-call mode. A null model throws NullPointerException
     * from the string switch.
     */
    public static UsbDriver create(UsbDeviceConnection connection, String model, UsbEndpoint... endpoints) {
        final int sdkInt = Build.VERSION.SDK_INT;
        UsbDriver driver;
        switch (model) {
            case "sync":
                driver = new SyncUsbDriver(connection);
                break;
            case "async":
                driver = new AsyncUsbDriver(connection, sdkInt, endpoints);
                break;
            default:
                driver = new SyncUsbDriver(connection, sdkInt, endpoints);
                break;
        }
        ErrorReporter.getInstance().log("UsbByteChannel", "Driver= " + model);
        return driver;
    }

    public void cancelAll() {
    }


    public abstract boolean isAsync();

    public void cleanEndpoint(UsbEndpoint bulkIn) throws UsbException {
        // Standard CLEAR_FEATURE request addressed to the endpoint
        int status = connection.controlTransfer(2, 1, 0,
                bulkIn.getAddress(), null, 0, 250);
        if (status < 0) {
            throw new UsbException(-2, "Clean Endpoint Status Failed: " + bulkIn.getAddress());
        }
    }

    public boolean checkEndpointStatus(UsbEndpoint bulkIn) throws UsbException {
        byte[] buf = new byte[2];
        // Standard GET_STATUS request addressed to the endpoint
        int transfered = connection.controlTransfer(130, 0, 0,
                bulkIn.getAddress(), buf, 2, 250);
        if (transfered < 0) {
            throw new UsbException(-2, "Check endpoint status");
        }
        return buf[0] == 1;
    }

    public abstract int bulkTransfer(ByteBuffer dst, UsbEndpoint endPoint, int timeout) throws UsbException;

    public abstract int bulkTransferScatter(ByteBuffer[] dsts, UsbEndpoint endPoint, int timeout) throws UsbException;

}
