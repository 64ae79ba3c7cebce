/*
 * Lists the storage units found on a USB device and opens the one the user picks as a file system.
 * The fragment is its own ViewModelProvider.Factory, building a DeviceViewModel for its usbDevice
 * and usbInterface. onStart observes the view model's results and replaces the adapter contents
 * with each list. Picking a unit stops the view model's LunScanner. It then either passes on a
 * file system the FileSystemManager already holds for that device, interface, LUN and partition,
 * or hands the unit to the view model's executor.
 */
package app.ui;

import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.view.View;

import app.batch.DeviceViewModel;
import com.lorsalor.fs.IFileSystem;
import com.lanmebex.nexususb.FileSystemManager;
import com.lanmebex.nexususb.NexusUsbApplication;
import scsi.LunScanner;
import scsi.StorageUnit;
import usb.transfer.CommandBlock;

/**
 * Allows a user to select a file system from a {@link UsbDevice}. It is read from the
 * {@link DeviceViewModel}
 */
public class MassStorageFragment extends UsbDeviceFragment implements androidx.lifecycle.ViewModelProvider.Factory {
    public static final int defaultMode = 0;
    public SortedItemAdapter adapter;
    public DeviceViewModel viewModel;

    public MassStorageFragment() {
    }

    @Override
    public final void onItemAction(final BaseClickableHolder holder, final int position) {
        final StorageUnit item = (StorageUnit) adapter.getItem(position);
        openItem(item);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Cleared before observing so rows from an earlier start are dropped; LiveData redelivers
        // its last list to the new observer.
        adapter.clear();
        viewModel = new androidx.lifecycle.ViewModelProvider(this, this)
                .get(DeviceViewModel.class);
        viewModel.results.observe(this, units -> {
            // Each published list replaces the units shown.
            adapter.clear();
            adapter.addAll((java.util.List) units);
        });
    }

    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState) {
        setupLayoutManager(true);
        // onViewCreated runs before onStart, so the adapter exists by the time results arrive.
        adapter = new SortedItemAdapter(new HolderFactory(this, 2));
        recyclerView.setAdapter(adapter);
    }

    public final void openItem(final StorageUnit storageUnit) {
        // Units lacking unit info or a partition scheme can't be opened and are ignored.
        if (storageUnit.unitInfo == null || storageUnit.partitionScheme == null) {
            return;
        }
        final LunScanner scanner = this.viewModel.reader;
        if (scanner != null) {
            // The callback is dropped, any thread waiting on the scanner is woken, running is
            // cleared and the thread interrupted, so no further units are reported.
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
        final NexusUsbApplication app =
                (NexusUsbApplication) requireContext().getApplicationContext();
        final FileSystemManager manager = app.getFileSystemManager();
        final UsbDevice device = storageUnit.storage.registry.device;
        // The command block names the volume by interface, LUN, partition type and start index.
        final CommandBlock commandBlock = new CommandBlock(device);
        commandBlock.setInterfaceId(storageUnit.storage.usbInterface.getId());
        commandBlock.setLun(storageUnit.unitInfo.lun);
        commandBlock.setPartitionType(storageUnit.partitionScheme.getType());
        commandBlock.setPartitionIndex((int) storageUnit.partitionScheme.getStart());
        // A non-null result means the manager already holds a file system for this volume.
        final IFileSystem fs = manager.findFileSystemByDevice(commandBlock);
        if (fs != null) {
            // The existing file system is passed on through a DelayedFragmentCall on the
            // fragment's executor.
            final DelayedFragmentCall cmd = new DelayedFragmentCall(this, fs, 0);
            executor.execute(cmd);
        } else {
            this.viewModel.executor.execute(
                    new androidx.emoji2.text.o_2(this, storageUnit, app, 11));
        }
    }

    @Override
    public final <T extends androidx.lifecycle.ViewModel> T create(final Class<T> modelClass) {
        // Built with the application context, so the view model doesn't keep the activity.
        return (T) new DeviceViewModel(getContext().getApplicationContext(), usbDevice, usbInterface);
    }

    @Override
    public final String getName() {
        return "mass";
    }

}
