/*
 * Describes a USB device, or one of its interfaces, as a PathInfo entry. The name falls back from
 * the product name to a class-name table keyed by interface or device class code, and then to the
 * decimal code. The path is the device name plus the interface id in hex.
 */
package usb.transfer;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.text.TextUtils;
import android.util.SparseArray;

import java.util.HashMap;

import storage.file.PathInfo;

public final class UsbInterfaceInfo implements PathInfo {

    /**
     * These are static tables shared by all instances. getName and toString read classNames by
     * class code.
     */
    public final static SparseArray classNames = new SparseArray(3);
    public final static HashMap namesByDevice = new HashMap();

    public final UsbDevice device;
    public final UsbInterface usbInterface;

    public UsbInterfaceInfo(UsbDevice device, UsbInterface usbInterface) {
        this.device = device;
        this.usbInterface = usbInterface;
    }

    @Override
    public boolean equals(Object obj) {
        // Two entries match when their devices are equal and their interfaces are the same object
        // or share a class code. A null interface therefore matches only another null interface.
        // hashCode uses only the device, so it stays consistent with equals.
        if (obj instanceof UsbInterfaceInfo) {
            UsbInterfaceInfo other = (UsbInterfaceInfo) obj;
            return device.equals(other.device)
                    && (usbInterface == other.usbInterface
                    || (usbInterface != null && other.usbInterface != null
                    && usbInterface.getInterfaceClass() == other.usbInterface.getInterfaceClass()));
        }
        // For any object that is not a UsbInterfaceInfo, this falls back to identity.
        return super.equals(obj);
    }


    @Override
    public String getName() {
        String name = device.getProductName();
        if (TextUtils.isEmpty(name)) {
            String devName = device.getDeviceName();
            int klass = usbInterface == null ? device.getDeviceClass() : usbInterface.getInterfaceClass();
            androidx.activity.h_2.w(namesByDevice.get(devName));
            name = (String) classNames.get(klass);
            if (name == null) {
                name = Integer.toString(klass);
            }
        }
        return name;
    }

    /**
     * This requires a non-null usbInterface, unlike getName and toString, which fall back to the
     * device class.
     */
    @Override
    public String getPath() {
        return new StringBuilder(device.getDeviceName()).append(':').append(Integer.toHexString(usbInterface.getId())).toString();
    }

    @Override
    public String getState() {
        return null;
    }

    @Override
    public int hashCode() {
        return device.hashCode();
    }

    @Override
    public String toString() {
        String devName = device.getDeviceName();
        int intfId = usbInterface == null ? -1 : usbInterface.getId();
        int klass = usbInterface == null ? device.getDeviceClass() : usbInterface.getInterfaceClass();

        // The device name is cut to its last "/" segment, so a name ending in "/002" for interface
        // 0 gives "USB:002:0:" followed by the class name or code. A missing interface prints "?"
        // in place of the id.
        StringBuilder str = new StringBuilder("USB:").append(devName.split("/")[devName.split("/").length - 1]);
        if (intfId >= 0) {
            str.append(':').append(intfId);
        } else {
            str.append(":?");
        }
        androidx.activity.h_2.w(namesByDevice.get(devName));
        String className = (String) classNames.get(klass);
        return str.append(':')
                .append(className == null ? Integer.toString(klass) : className)

                .toString();
    }
}
