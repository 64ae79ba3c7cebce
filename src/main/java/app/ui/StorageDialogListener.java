/*
 * Handles a button of a VolumeMountDialog, with the behaviour fixed by the action given at
 * construction. Action 0 opens the dialog's volume in the fragment tagged "storage", and 1 opens
 * the system storage settings. Any other value shows a MassStorageFragment dialog for the USB
 * device and interface stored in the dialog's arguments.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.os.Bundle;
import android.provider.Settings;

import com.lorsalor.android.fs.LorsalorStorageVolume;

import java.util.Objects;

public final class StorageDialogListener implements DialogInterface.OnClickListener {
	public final app.ui.VolumeMountDialog host;
	public final int action;

	public StorageDialogListener(final app.ui.VolumeMountDialog _host, final int mask) {
		action = mask;
		host = _host;
	}
	
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		switch(action) {
			default:
				StorageFragment sf = (StorageFragment)host.getParentFragmentManager().findFragmentByTag("storage");
				// If no fragment is attached under the "storage" tag, the click does nothing.
				if(sf != null) {
					Bundle args = host.requireArguments();
					// requireNonNull throws NullPointerException when either argument is missing,
					// instead of opening the dialog without it.
					UsbDevice device = Objects.requireNonNull(args.getParcelable("device"));
					UsbInterface usbInterface = Objects.requireNonNull(args.getParcelable("usbInterface"));
					sf.showUsbDialog(new MassStorageFragment(), device, usbInterface);
				}
				break;
			case 1:
				MainActivity activity = (MainActivity)host.requireActivity();
				try {
					// If the memory card settings screen can't be started, internal storage
					// settings are tried; if that activity is missing too, the click has no
					// effect.
					activity.startActivity(new Intent(Settings.ACTION_MEMORY_CARD_SETTINGS));
				} catch(Exception e) {
					try {
						activity.startActivity(new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS));
					} catch(ActivityNotFoundException f) {
					}
				}
				break;
			case 0:
				sf = (StorageFragment)host.getParentFragmentManager().findFragmentByTag("storage");
				if(sf != null) {
					sf.openVolume(new LorsalorStorageVolume(host.getVolume()));
				}
				break;
		}
	}
}
