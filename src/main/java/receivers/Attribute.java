package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.lanmebex.nexususb.NexusUsbApplication;

import usb.transfer.UsbConnection;

/**
 * The app's small broadcast receivers; the owner given to the constructor selects the role:
 * an application receives "com.lorsalor.nexususb.DISCONNECT" and unmounts every volume, a USB
 * connection closes itself when its device is detached, a USB device screen closes when its
 * device is detached, a phone-storage volume (kind 4) unmounts when its directory is unmounted.
 */
public final class Attribute extends BroadcastReceiver {
    public final Object owner;

    public Attribute(NexusUsbApplication application) {
        this.owner = application;
    }

    public Attribute(UsbConnection connection) {
        this.owner = connection;
    }

    public Attribute(app.ui.UsbDeviceFragment fragment) {
        this.owner = fragment;
    }

    public Attribute(int kind, app.storage.docs.SafVolume volume) {
        this.owner = volume;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (owner instanceof NexusUsbApplication) {
            ((NexusUsbApplication) owner).disconnectAll();
        } else if (owner instanceof app.storage.docs.SafVolume) {
            final app.storage.docs.SafVolume volume = (app.storage.docs.SafVolume) owner;
            final android.net.Uri data = intent.getData();
            if (data != null && volume.rootDir != null
                    && volume.rootDir.getPath().equals(data.getPath())) {
                volume.getError();
            }
        } else if (owner instanceof app.ui.UsbDeviceFragment) {
            final app.ui.UsbDeviceFragment fragment = (app.ui.UsbDeviceFragment) owner;
            final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device != null && device.equals(fragment.usbDevice)) {
                fragment.popBackStackIfNeeded();
            }
        } else if (owner instanceof UsbConnection) {
            final UsbConnection connection = (UsbConnection) owner;
            final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device != null && device.equals(connection.device)) {
                connection.close();
            }
        }
    }
}
