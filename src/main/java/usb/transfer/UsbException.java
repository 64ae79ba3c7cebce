/*
 * An IOException whose message is the description followed by ": " and the numeric code, with "USB
 * Failure" as the default description.
 */
package usb.transfer;

import java.io.IOException;

public final class UsbException extends IOException {
    public UsbException(int err) {
        this(err, "USB Failure");
    }

    public UsbException(int err, String desc) {
        super(desc + ": " + err);
    }
}
