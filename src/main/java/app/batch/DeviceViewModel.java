/*
 * Holds the list of storage units found on one USB device. A device task fills it on a single
 * background thread started by the constructor. Clearing stops the scanner, shuts down the
 * executor and resets each unit in the list.
 */
package app.batch;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import scsi.LunScanner;
import scsi.StorageUnit;
import usb.DeviceTask;

public final class DeviceViewModel extends androidx.lifecycle.ViewModel {

    public final ExecutorService executor;
    public LunScanner reader;
    /**
     * Starts as an empty list.
     */
    public final androidx.lifecycle.MutableLiveData results = new androidx.lifecycle.MutableLiveData(new ArrayList());

    public DeviceViewModel(final Context ctx, final UsbDevice device, final UsbInterface intf) {
        executor = Executors.newSingleThreadExecutor();
        executor.execute(new DeviceTask(this, ctx, device, intf, 1));
    }

    @Override
    public final void onCleared() {
        final LunScanner scanner = reader;
        if (scanner != null) {
            // The callback is dropped first. Then the scanner is woken from any wait, told to
            // stop, and its thread is interrupted so it ends even while blocked.
            scanner.callback = null;
            synchronized (scanner) {
                scanner.notify();
            }
            scanner.running = false;
            final Thread thread = scanner.thread;
            if (thread != null) {
                thread.interrupt();
            }
        }
        // shutdownNow drops queued work and attempts to interrupt the running device task.
        executor.shutdownNow();
        // When results holds no list yet, no units are reset.
        final List<StorageUnit> units = (List<StorageUnit>) results.getValue();
        if (units != null) {
            for (final StorageUnit unit : units) {
                unit.reset();
            }
        }
    }

}
