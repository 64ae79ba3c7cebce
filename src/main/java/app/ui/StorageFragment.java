/*
 * Keeps two lists, volumes and usbDevices, that updateList joins into the adapter with the volumes
 * first. While the screen is resumed, receivers and a one-second poll keep the lists current, and
 * onPause undoes both, so the two methods must stay paired. A click is dispatched on the row's
 * type. A USB interface goes through the permission request to openUsb, which swaps in an MTP or
 * mass-storage screen. A removable volume, when a mass-storage interface is attached, shows
 * VolumeMountDialog first. Other volumes open directly or through the tree picker.
 */
package app.ui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriPermission;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lanmebex.nexususb.importer.R;
import com.lorsalor.android.fs.LorsalorStorageVolume;
import com.lorsalor.fs.IFileSystem;
import com.lorsalor.usb.mtp.MtpDeviceConnection;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import objects.BaseFile;
import app.storage.docs.SafVolume;
import app.storage.docs.StorageVolume2;
import app.task.BackgroundTask;
import storage.file.PathInfo;
import usb.transfer.UsbInterfaceInfo;

/**
 * The home screen: phone storage volumes, granted document trees and the USB interfaces (mass
 * storage and MTP) of the attached devices. A click opens the volume, or the device's screen.
 */
public class StorageFragment extends BaseRecyclerFragment {
    /**
     * The permission PendingIntent broadcasts this action to this package only, and
     * permissionReceiver is registered for it without export.
     */
    public static final String USB_PERMISSION = "com.lorsalor.explorer.USB_PERMISSION";
    /** Request code of the document tree picker. */
    public static final int TREE_REQUEST = 3;
    /** Broadcasts that change the list of phone storage volumes. */
    public static final HashSet<String> MEDIA_ACTIONS = new HashSet<>(Arrays.asList(
            Intent.ACTION_MEDIA_MOUNTED, Intent.ACTION_MEDIA_UNMOUNTED, Intent.ACTION_MEDIA_REMOVED,
            Intent.ACTION_MEDIA_BAD_REMOVAL, Intent.ACTION_MEDIA_EJECT));
    /** Volume states that are not listed. */
    public static final HashSet<String> BAD_STATES = new HashSet<>(Arrays.asList(
            Environment.MEDIA_BAD_REMOVAL, Environment.MEDIA_REMOVED, Environment.MEDIA_UNMOUNTABLE,
            Environment.MEDIA_NOFS, Environment.MEDIA_EJECTING));
    /** The row shown when no USB device is attached. */
    public static final PathInfo sharedRegistry = new PathInfo() {
        @Override
        public String getName() {
            return null;
        }

        @Override
        public String getPath() {
            return null;
        }

        @Override
        public String getState() {
            return null;
        }
    };

    /**
     * Bound to the main looper, so the refresher touches the lists and adapter on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * In onResume this receiver is registered for both the media broadcasts and the USB attach and
     * detach broadcasts, and permissionReceiver for the permission result.
     */
    public final UsbPermissionReceiver mediaReceiver = new UsbPermissionReceiver(this, 0);
    public final UsbPermissionReceiver permissionReceiver = new UsbPermissionReceiver(this, 1);
    /**
     * Kept apart so that each refresh replaces only its own part of the list.
     */
    public final ArrayList<PathInfo> volumes = new ArrayList<>();
    public final ArrayList<PathInfo> usbDevices = new ArrayList<>();
    public SortedItemAdapter adapter;
    /** Polls the volumes while shown; storage states change without a broadcast on some devices. */
    public final Runnable refresher = new Runnable() {
        @Override
        public void run() {
            refresh();
            // Reposts itself, so the single post in onResume keeps the poll running until onPause
            // removes it.
            handler.postDelayed(this, 1000);
        }
    };

    public static Bundle createArguments(int fsIndex, String subtitle, String title) {
        // The capacity matches the three keys. Only "device" is read back in this class.
        final Bundle args = new Bundle(3);
        args.putInt("fsIndex", fsIndex);
        args.putString("subtitle", subtitle);
        args.putString("title", title);
        return args;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        setupLayoutManager(true);
        adapter = new SortedItemAdapter(new HolderFactory(this, 6));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        final Context context = requireContext();
        final IntentFilter mediaFilter = new IntentFilter();
        for (String action : MEDIA_ACTIONS) {
            mediaFilter.addAction(action);
        }
        // Media broadcasts carry a file: URI, and a filter with no data scheme does not match
        // intents that have data.
        mediaFilter.addDataScheme("file");
        ContextCompat.registerReceiver(context, mediaReceiver, mediaFilter, ContextCompat.RECEIVER_EXPORTED);
        // USB broadcasts carry no data, so they need their own filter without the file scheme.
        final IntentFilter usbFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        ContextCompat.registerReceiver(context, mediaReceiver, usbFilter, ContextCompat.RECEIVER_EXPORTED);
        ContextCompat.registerReceiver(context, permissionReceiver, new IntentFilter(USB_PERMISSION),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        // Both lists are filled at once. The refresher re-reads only the volumes.
        refreshVolumes();
        refreshUsbDevices();
        handler.postDelayed(refresher, 1000);
        // A device handed in by the launching intent opens at once when it holds one interface
        final Bundle args = getArguments();
        final UsbDevice device = args == null ? null : args.getParcelable("device");
        if (device != null) {
            // Removed so that a later onResume, for example after returning from the device
            // screen, does not open the device again. A device with several interfaces is left for
            // the user to pick from the list.
            args.remove("device");
            if (device.getInterfaceCount() == 1) {
                openUsb(device, device.getInterface(0));
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(refresher);
        final Context context = requireContext();
        // Unregistering removes every filter mediaReceiver was registered with.
        context.unregisterReceiver(mediaReceiver);
        context.unregisterReceiver(permissionReceiver);
    }

    /** Re-reads the volumes; the list is only rebuilt when it changed. */
    public final void refresh() {
        // Skipped when the fragment is detached, because refreshVolumes would throw in
        // requireContext.
        if (getContext() != null) {
            refreshVolumes();
        }
    }

    public final void refreshVolumes() {
        final Context context = requireContext();
        final ArrayList<PathInfo> found = new ArrayList<>();
        final List<LorsalorStorageVolume> storageVolumes = LorsalorStorageVolume.getLorsalorStorageVolumeList(context);
        final HashMap<String, LorsalorStorageVolume> byUuid = new HashMap<>();
        for (LorsalorStorageVolume volume : storageVolumes) {
            // Every volume is mapped, including those hidden by BAD_STATES. A tree is therefore
            // listed as long as its volume is known, even when the volume's own row is not shown.
            byUuid.put(volume.getUuid(), volume);
            if (!BAD_STATES.contains(volume.getState())) {
                found.add(volume);
            }
        }
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            // Grants whose URI matches no known volume are skipped.
            final LorsalorStorageVolume volume = byUuid.get(LorsalorStorageVolume.getUuid(permission.getUri()));
            if (volume != null) {
                found.add(new DocumentTreeFile(permission.getUri(), volume));
            }
        }
        // Compared element by element with equals, so the one-second poll does not clear and
        // refill the adapter when nothing changed.
        if (!found.equals(volumes)) {
            volumes.clear();
            volumes.addAll(found);
            updateList();
        }
    }

    public final void refreshUsbDevices() {
        final UsbManager usbManager = (UsbManager) requireContext().getSystemService(Context.USB_SERVICE);
        // Rebuilt from scratch each time, with one row per matching interface. A device that has
        // both a mass-storage and an MTP interface gets two rows.
        usbDevices.clear();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                final UsbInterface usbInterface = device.getInterface(i);
                // Interface class 8 is the USB mass-storage class.
                if (usbInterface.getInterfaceClass() == 8 || MtpDeviceConnection.isMtpInterface(usbInterface)) {
                    usbDevices.add(new UsbInterfaceInfo(device, usbInterface));
                }
            }
        }
        // The placeholder row keeps the USB section from being empty.
        if (usbDevices.isEmpty()) {
            usbDevices.add(sharedRegistry);
        }
        // Unlike refreshVolumes, this always rebuilds the list.
        updateList();
    }

    public final void updateList() {
        // Before onViewCreated there is no adapter, so only the lists are updated.
        if (adapter != null) {
            final ArrayList<PathInfo> items = new ArrayList<>(volumes);
            items.addAll(usbDevices);
            adapter.clear();
            adapter.addAll(items);
        }
    }

    @Override
    public void onItemAction(BaseClickableHolder holder, int position) {
        // Rows of any other type do nothing on a click.
        final Object item = adapter.getItem(position);
        if (item instanceof UsbInterfaceInfo) {
            final UsbInterfaceInfo info = (UsbInterfaceInfo) item;
            final UsbManager usbManager = (UsbManager) requireContext().getSystemService(Context.USB_SERVICE);
            if (usbManager.hasPermission(info.device)) {
                openUsb(info.device, info.usbInterface);
            } else {
                // The extra names the interface to open once the grant comes back. FLAG_MUTABLE
                // lets the system add the device and the grant result to the intent, and
                // FLAG_UPDATE_CURRENT replaces the extras of an earlier request that used code 0.
                final Intent intent = new Intent(USB_PERMISSION).setPackage(requireContext().getPackageName())
                        .putExtra("usbInterface", info.usbInterface);
                usbManager.requestPermission(info.device, PendingIntent.getBroadcast(requireContext(), 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
            }
        } else if (item instanceof LorsalorStorageVolume) {
            final LorsalorStorageVolume volume = (LorsalorStorageVolume) item;
            // Any attached mass-storage interface counts here, namely the first in the list, not
            // one tied to this volume.
            final UsbInterfaceInfo massStorage = findMassStorage();
            if (volume.isRemovable() && massStorage != null) {
                // Android has mounted the drive itself: use its volume, unmount it or force
                final Bundle args = new Bundle(3);
                args.putParcelable("android.os.storage.extra.STORAGE_VOLUME", volume.getStorageVolume());
                args.putParcelable("device", massStorage.device);
                args.putParcelable("usbInterface", massStorage.usbInterface);
                final VolumeMountDialog dialog = new VolumeMountDialog();
                dialog.setArguments(args);
                dialog.show(getParentFragmentManager(), "volumeMounted");
            } else {
                openVolume(volume);
            }
        } else if (item instanceof DocumentTreeFile) {
            openTree((DocumentTreeFile) item);
        }
    }

    /** Opens a granted document tree as a SAF volume. */
    public final void openTree(DocumentTreeFile tree) {
        final SafVolume volume = new SafVolume(requireContext(), tree.uri, tree.volume,
                BackgroundTask.isWriteProtected(requireContext()));
        try {
            // The tree is synced before its screen opens. On failure the error is logged and
            // nothing opens.
            volume.sync();
            getMainActivity().onVolumeFragment(volume, getParentFragment());
        } catch (IOException e) {
            logError(tree.getName(), e);
        }
    }

    public final UsbInterfaceInfo findMassStorage() {
        for (PathInfo info : usbDevices) {
            // The instanceof check skips the placeholder row. The result is null when no class-8
            // interface is listed.
            if (info instanceof UsbInterfaceInfo && ((UsbInterfaceInfo) info).usbInterface.getInterfaceClass() == 8) {
                return (UsbInterfaceInfo) info;
            }
        }
        return null;
    }

    /** Called on the executor once the user granted the USB permission. */
    public final void onUsbPermission(UsbDevice device, Intent intent) {
        final UsbInterface usbInterface = intent.getParcelableExtra("usbInterface");
        // Without the interface extra written in onItemAction, nothing opens.
        if (usbInterface != null) {
            openUsb(device, usbInterface);
        }
    }

    public final void openUsb(UsbDevice device, UsbInterface usbInterface) {
        // Any interface that is not MTP, including one handed in by onResume, opens as mass
        // storage.
        if (MtpDeviceConnection.isMtpInterface(usbInterface)) {
            showUsbDialog(new MtpDeviceFragment(), device, usbInterface);
        } else {
            showUsbDialog(new MassStorageFragment(), device, usbInterface);
        }
    }

    /**
     * Shows the device screen in place of this one: inside the dialog that holds this fragment,
     * or in the activity's primary container.
     */
    public final void showUsbDialog(UsbDeviceFragment fragment, UsbDevice device, UsbInterface usbInterface) {
        // Copies this screen's arguments, such as fsIndex, title and subtitle, so the device
        // screen inherits them along with the device and interface.
        final Bundle args = new Bundle(getArguments() == null ? Bundle.EMPTY : getArguments());
        args.putParcelable("device", device);
        args.putParcelable("usbInterface", usbInterface);
        fragment.setArguments(args);
        final Fragment parent = getParentFragment();
        final FragmentManager fm = getParentFragmentManager();
        // A commit after the state is saved would throw, so the open is dropped instead.
        if (fm.isStateSaved()) {
            return;
        }
        // The back-stack entry lets Back return to this list. The fragment's name serves as both
        // its tag and the entry's name.
        fm.beginTransaction()
                .replace(parent == null ? R.id.container_primary : R.id.container_dialog, fragment, fragment.getName())
                .addToBackStack(fragment.getName())
                .commit();
    }

    /**
     * Opens a phone storage volume as a file system. A volume whose folder cannot be read asks for
     * a document tree of it instead (the volume's tree picker); the grant lists with the volumes.
     */
    public final void openVolume(LorsalorStorageVolume volume) {
        final MainActivity mainActivity = getMainActivity();
        final File dir = volume.getDir();
        // A missing or unreadable folder falls back to the picker. Its result comes back in
        // onActivityResult.
        if (dir == null || !dir.canRead()) {
            startActivityForResult(volume.getIntent(), TREE_REQUEST);
        } else if (mainActivity != null) {
            final IFileSystem fileSystem = new StorageVolume2(new BaseFile(dir.getPath()) { });
            mainActivity.onVolumeFragment(fileSystem, getParentFragment());
        }
    }

    /** The tree that the picker returns is kept across restarts; refreshVolumes lists it. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == TREE_REQUEST && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            // Only the read and write grant bits are passed, the ones this call accepts.
            // Persisting the grant is what makes getPersistedUriPermissions return the tree in
            // refreshVolumes.
            requireContext().getContentResolver().takePersistableUriPermission(data.getData(),
                    data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
            // Lists the new tree now instead of waiting for the next poll.
            refresh();
        }
    }
}
