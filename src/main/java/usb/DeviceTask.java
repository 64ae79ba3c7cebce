package usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.logging.Level;

import app.batch.DeviceViewModel;
import app.log.LogUtil;
import com.lorsalor.usb.mass.MassStorageInterface;
import scsi.LunScanner;
import scsi.SignedMassStorageInterface;
import scsi.StorageUnit;
import scsi.UsbBulkStorage;
import scsi.UsbStorageDevice;
import usb.transfer.UsbConnection;

/**
 * Opens a mass-storage interface of a USB device on the view model's executor and starts the
 * LunScanner on it. The transport is UAS (UsbBulkStorage) for an interface of protocol 98, else
 * Bulk-Only (SignedMassStorageInterface) over the USB driver that the "usbDriver" setting names.
 * A transport that does not start is published as one unit in state 101.
 */
public final class DeviceTask implements Runnable {
    public final DeviceViewModel viewModel;
    public final Context context;
    public final UsbDevice device;
    public final UsbInterface usbInterface;
    /** 1: open the interface and scan it. */
    public final int kind;

    public DeviceTask(DeviceViewModel viewModel, Context context, UsbDevice device, UsbInterface usbInterface, int kind) {
        this.viewModel = viewModel;
        this.context = context;
        this.device = device;
        this.usbInterface = usbInterface;
        this.kind = kind;
    }

    @Override
    public void run() {
        UsbConnection open = UsbConnection.openDevices.get(device);
        final UsbStorageDevice registry = open instanceof UsbStorageDevice ? (UsbStorageDevice) open : new UsbStorageDevice(context, device);
        if (!registry.isOpen() && registry.open()) {
            UsbConnection.openDevices.put(device, registry);
        }
        MassStorageInterface storage = (MassStorageInterface) registry.deviceCache.get(usbInterface.getId());
        if (storage == null || !storage.isOpen()) {
            try {
                storage = usbInterface.getInterfaceProtocol() == 98
                        ? new UsbBulkStorage(registry, usbInterface, registry.connection)
                        : new SignedMassStorageInterface(registry, usbInterface, registry.connection,
                        PreferenceManager.getDefaultSharedPreferences(context).getString("usbDriver", "sync"));
            } catch (RuntimeException | LinkageError e) {
                // No signing certificate to derive the command signature from, or no native driver.
                LogUtil.appendRecord(Level.SEVERE, "Mass", "Transport failed", e);
                viewModel.results.postValue(new ArrayList());
                return;
            }
            final int rc = storage.getTransportProtocol();
            if (rc != 0) {
                LogUtil.log(Level.WARNING, "Mass", "getTransportProtocol() failed: " + rc);
                final StorageUnit unit = new StorageUnit(storage);
                unit.state = 101;
                final ArrayList units = new ArrayList();
                units.add(unit);
                viewModel.results.postValue(units);
                return;
            }
            registry.deviceCache.put(usbInterface.getId(), storage);
            registry.closeables.add(storage);
        }
        viewModel.reader = new LunScanner(context, storage, viewModel, viewModel.executor);
    }
}
