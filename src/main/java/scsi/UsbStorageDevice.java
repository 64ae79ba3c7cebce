/*
 * Keeps a device-wide cache and a shared list of vendor and product ids whose max LUN must not be
 * queried, and reports whether a device has a USB Attached SCSI interface. The list is built once
 * from preferences when the first device is created, sorted for binary search, and read by the
 * mass storage interface.
 */
package scsi;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.preference.PreferenceManager;

import usb.transfer.UsbConnection;

import java.util.Arrays;
import java.util.HashMap;

public final class UsbStorageDevice extends UsbConnection
    {
    public final HashMap deviceCache = new HashMap();
    /**
     * Static, so it is shared by every device and filled only by the first constructor call.
     */
    public static int[] noMaxLunDevices;

    public UsbStorageDevice(Context context, UsbDevice device)
        {
        super(context, device);
        if (noMaxLunDevices == null)
            {
            Context ctx = context;
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);

            // vendor and product ids as hex, separated by '|'
            String blackListString = sharedPreferences.getString("noMaxLunInfo", "1fab1038|cd12ef18");
            String[] parts = blackListString.split("\\|");
            noMaxLunDevices = new int[parts.length];
            for (int i = 0; i < parts.length; i++)
                {
                try
                    {
                    // Ids above 0x7fffffff, such as cd12ef18, parse as long and become negative
                    // ints. Entries that fail to parse stay 0.
                    noMaxLunDevices[i] = (int) Long.parseLong(parts[i], 16);
                    } catch (NumberFormatException e)
                    {
                    // Ignore
                    }
                }
            // looked up with a binary search
            Arrays.sort(noMaxLunDevices);
            }
        }

    public static boolean hasUasInterface(UsbDevice device)
        {
        // Interface protocols are only checked on API 28 and above. Older versions always report
        // false.
        if (Build.VERSION.SDK_INT >= 28)
            {
            for (int i = 0; i < device.getInterfaceCount(); i++)
                {
                // 98 is the USB Attached SCSI interface protocol
                if (device.getInterface(i).getInterfaceProtocol() == 98) return true;
                }
            }
        return false;
        }

    @Override
    public final synchronized void close()
        {
        super.close();
        // Clears the cache after the parent close, under the same lock.
        deviceCache.clear();
        }

    }
