/*
 * Base for screens that browse a connected USB device. It reads the device, the interface and the
 * auto-connect setting when created, and watches for detach broadcasts between resume and pause.
 * It leaves the screen when the device or its interface is gone. While started it shows the
 * source-selection title and the up button, restoring the app title on stop. openFileSystem closes
 * the screen and hands the chosen file system to the main activity.
 */
package app.ui;

import android.content.Context;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lorsalor.fs.IFileSystem;
import com.lanmebex.nexususb.importer.R;

import app.dialog.StatusEvent;

public abstract class UsbDeviceFragment extends BaseRecyclerFragment implements StorageProvider {
    /**
     * Registered in onResume and unregistered in onPause, so the two calls must stay paired.
     */
    public final receivers.Attribute detachReceiver = new receivers.Attribute(this);
    public UsbDevice usbDevice;
    public UsbInterface usbInterface;
    public boolean autoConnect;

    @Override
    public final void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        usbDevice = args == null ? null : args.getParcelable("device");
        usbInterface = args.getParcelable("usbInterface");
        boolean connect = false;
        // Auto-connect is read only on a fresh creation, using the resource default when the
        // preference is unset; after a restore it stays off.
        if (savedInstanceState == null) {
            final Context context = getContext();
            connect = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).
                    getBoolean("connectAutomatically",
                            context.getResources().getBoolean(R.bool._connectAutomatically));
        }
        autoConnect = connect;
    }

    @Override
    public final StatusEvent[] getVolumes(final Context context) {
        return new StatusEvent[] { new StatusEvent(-2,
                context.getString(android.R.string.cancel))
        };
    }

    @Override
    public final void onPause() {
        super.onPause();
        requireContext().unregisterReceiver(detachReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        final Context context = requireContext();
        final IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(detachReceiver, filter);

        final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        final UsbDevice usbDevice = this.usbDevice;
        final UsbInterface usbInterface = this.usbInterface;
        // Leave when the device or its interface is no longer attached
        boolean unpluggedExceptionFound = true;
        // The device is looked up again by name, and its interfaces are scanned for one with the
        // same id and class as the saved one; if none matches, or the device is absent, the screen
        // pops.
        final UsbDevice foundDevice = usbManager.getDeviceList().get(usbDevice.getDeviceName());
        if(foundDevice != null) {
            for (int i = 0; i < foundDevice.getInterfaceCount(); i++) {
                UsbInterface currentInterface = foundDevice.getInterface(i);
                if (currentInterface.getId() == usbInterface.getId() &&
                        currentInterface.getInterfaceClass() == usbInterface.getInterfaceClass()) {
                    unpluggedExceptionFound = false;
                    break;
                }
            }
        }
        if(unpluggedExceptionFound) {
            popBackStackIfNeeded();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        final androidx.appcompat.app.AppCompatActivity appCompatActivity = (androidx.appcompat.app.AppCompatActivity) requireActivity();
        appCompatActivity.setTitle(R.string.selectSourceLabel);
        appCompatActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public final void onStop() {
        super.onStop();
        final androidx.appcompat.app.AppCompatActivity appCompatActivity = (androidx.appcompat.app.AppCompatActivity) requireActivity();
        appCompatActivity.setTitle(R.string.app_name);
        appCompatActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        // Cleared on stop, so later resumes show the list instead of opening a storage
        // automatically.
        autoConnect = false;
    }

    @Override
    public final void register(final int event, final ButtonDialogFragment fragment) {
        // Every button press (only Cancel is offered) cancels the dialog.
        fragment.getDialog().cancel();
    }

    /**
     * The parent fragment is fetched before popping so that it can still be passed to the activity
     * afterwards.
     */
    public final void openFileSystem(final IFileSystem volumeInfo) {
        final MainActivity mainActivity = getMainActivity();
        if(mainActivity == null) {
            volumeInfo.getError();
        } else {
            final Fragment parent = getParentFragment();
            popBackStackIfNeeded();
            mainActivity.onVolumeFragment(volumeInfo, parent);
        }
    }
}
