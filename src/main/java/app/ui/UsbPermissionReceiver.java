/*
 * Relays broadcasts to a StorageFragment. With type 0, it refreshes volumes for actions listed in
 * MEDIA_ACTIONS and USB devices for any other action. With any other type, it handles the USB
 * permission action: if the device in the intent has permission, onUsbPermission runs on the
 * fragment's executor.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public final class UsbPermissionReceiver extends BroadcastReceiver {
    public static final int TYPE_DEFAULT = 0;
    public final int action;
    public final StorageFragment owner;

    public UsbPermissionReceiver(StorageFragment fragment, int type) {
        owner = fragment;
        action = type;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (action) {
            case 0: {
                boolean mediaAction =
                        StorageFragment.MEDIA_ACTIONS.contains(
                                intent.getAction());
                if (mediaAction) {
                    owner.refreshVolumes();
                } else {
                    owner.refreshUsbDevices();
                }
                break;
            }
            default: {
                String action = intent.getAction();
                if ("com.lorsalor.explorer.USB_PERMISSION".equals(action)) {
                    synchronized (this) {
                        UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        // Permission is checked with UsbManager, so a missing device or one
                        // without permission leads to no call.
                        if (usbDevice != null &&
                                ((UsbManager) context.getSystemService(Context.USB_SERVICE))
                                        .hasPermission(usbDevice)) {
                            // The callback is handed to the owner's executor rather than run
                            // inside onReceive.
                            owner.executor.execute(() -> owner.onUsbPermission(usbDevice, intent));
                        }
                    }
                }
            }
        }
    }
}
