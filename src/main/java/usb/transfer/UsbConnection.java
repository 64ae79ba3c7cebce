/*
 * Wraps one UsbDevice and its UsbDeviceConnection. open obtains the connection from UsbManager and
 * registers a receiver for device-detached broadcasts. close unregisters that receiver, notifies
 * and clears the registered listeners, closes the connection, and removes the device from the
 * static openDevices map shared by all connections.
 */
package usb.transfer;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import receivers.Attribute;

import buffers.SourceListener;

import scsi.UsbStorageDevice;

import java.io.Closeable;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class UsbConnection implements Closeable {
    /**
     * This is a plain HashMap shared by every instance; only close removes entries from it.
     */
    public static final HashMap<UsbDevice, UsbConnection> openDevices = new HashMap<>();


    public final UsbDevice device;
    public final Context context;
    public Attribute detachReceiver;

    public UsbDeviceConnection connection;
    public final CopyOnWriteArrayList<SourceListener> closeables = new CopyOnWriteArrayList<>();

    public UsbConnection(Context context, UsbDevice device) {
        this.device = device;
        // Use the application context if an activity is passed in
        this.context = context instanceof Activity ? context.getApplicationContext() : context;
    }


    /**
     * Returns false when openDevice yields null or a connection whose file descriptor is -1. The
     * receiver is registered only once, even across repeated opens.
     */
    public boolean open() {
        Context context = this.context;
        final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        connection = usbManager.openDevice(device);

        if (isOpen()) {
            if (detachReceiver == null) {
                detachReceiver = new Attribute(this);
                context.registerReceiver(detachReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
            }
            return true;
        }
        return false;
    }

    @Override
    public synchronized void close() {
        if (detachReceiver != null) {
            context.unregisterReceiver(detachReceiver);
            detachReceiver = null;
        }
        // Each listener is notified before the list is cleared and before the connection itself
        // closes.
        closeables.forEach(SourceListener::onChanged);
        closeables.clear();
        if (connection != null) {
            connection.close();
        }
        openDevices.remove(device);
    }

    @Override
    public final boolean equals(Object obj) {
        // Only a UsbStorageDevice wrapping an equal device compares equal. hashCode likewise uses
        // only the device.
        if (obj instanceof UsbStorageDevice) {
            UsbDevice otherDevice = ((UsbStorageDevice) obj).device;
            return device.equals(otherDevice);
        }
        return false;
    }


    @Override
    public final int hashCode() {
        return device.hashCode();
    }


    public final boolean isOpen() {
        return connection != null && connection.getFileDescriptor() != -1;
    }

}
