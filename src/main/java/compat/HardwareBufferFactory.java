package compat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * Calls of APIs newer than the minimum SDK: notification channels and timed USB request waits
 * (API 26+).
 */
public final class HardwareBufferFactory {

    /**
     * Id of the channel registered last, used by createBuilder.
     */
    public static String channelId = "server";

    public static Notification.Builder createBuilder(Context context) {
        return new Notification.Builder(context, channelId);
    }

    public static NotificationChannel createChannel(String name) {
        return new NotificationChannel("server", name, NotificationManager.IMPORTANCE_LOW);
    }

    public static void registerChannel(NotificationChannel channel) {
        channelId = channel.getId();
    }

    /** The next finished or cancelled request; throws TimeoutException when none comes soon. */
    public static android.hardware.usb.UsbRequest pollRequest(android.hardware.usb.UsbDeviceConnection connection)
            throws java.util.concurrent.TimeoutException {
        return connection.requestWait(100);
    }
}
