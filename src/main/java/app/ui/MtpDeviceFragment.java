/*
 * Lists the storages of an MTP device and opens one when it is tapped. Each resume reuses or opens
 * the device connection through the shared map of open devices, fetches the storages and fills the
 * adapter. With auto-connect on and exactly one storage, that storage opens directly.
 */
package app.ui;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.task.BackgroundTask;

import com.lorsalor.fs.IFileSystem;
import com.lorsalor.usb.mtp.MtpDeviceConnection;

import java.util.Collection;

import mtp.MtpException;
import usb.transfer.UsbConnection;

public class MtpDeviceFragment extends UsbDeviceFragment {
    public SortedItemAdapter adapter;

    @Override
    public final void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        setupLayoutManager(true);
        recyclerView.setAdapter(adapter = new SortedItemAdapter(new HolderFactory(this, 4)));
    }

    @Override
    public final void onItemAction(final BaseClickableHolder baseClickableHolder, final int position) {
        openFileSystem((IFileSystem) adapter.getItem(position));
    }

    @Override
    public final String getName() {
        return "mtp";
    }

    @Override
    public final void onResume() {
        super.onResume();

        final Context context = getContext();
        final UsbDevice usbDevice = this.usbDevice;
        final UsbInterface usbInterface = this.usbInterface;
        // Looked up by device in the shared map, so a connection opened earlier is reused instead
        // of being created again.
        MtpDeviceConnection connection = (MtpDeviceConnection) UsbConnection.openDevices.get(usbDevice);
        if(connection == null) {
            connection = new MtpDeviceConnection(context, usbDevice, usbInterface);
        }
        if(!connection.isOpen()) {
            connection.open();
        }
        // A connection that still failed to open is dropped: it is not stored, and the fragment
        // leaves through popBackStackIfNeeded.
        connection = connection.isOpen() ? connection : null;
        if(connection != null) {
            UsbConnection.openDevices.put(usbDevice, connection);
        }
        Collection<IFileSystem> objects = null;
        if (connection != null) {
            try {
                // Storages are requested with the write-protect setting; an MTP error is logged
                // and leaves objects null, which empties the list.
                objects = connection.getObjects(BackgroundTask.isWriteProtected(getContext()));
            } catch (MtpException ex) {
                logError("getFileSystems()", ex);
            }
            if (objects == null) {
                adapter.clear();
            } else {
                // With auto-connect and a single storage, that storage opens at once and the list
                // is not filled.
                if(autoConnect && objects.size() == 1) {
                    openFileSystem(objects.iterator().next());
                } else {
                    adapter.clear();
                    adapter.addAll(objects);
                }
            }
        } else {
            popBackStackIfNeeded();
        }
    }
}
