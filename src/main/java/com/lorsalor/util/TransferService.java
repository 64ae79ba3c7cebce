/*
 * Keeps the service in the foreground with one ongoing progress notification and maps action codes
 * to their string resources. Each showProgress call builds a fresh notification and promotes the
 * service again, which replaces the shown one; finish takes the service out of the foreground and
 * removes the notification. getActionName and the two methods that delegate to it return null for
 * codes outside the label table.
 */
package com.lorsalor.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.lanmebex.nexususb.importer.R;

/**
 * Keeps the app in the foreground while file actions run, with a progress notification. Bound
 * by TransferServiceConnection; the action names come from here too.
 */
public class TransferService extends Service {
    public static final String CHANNEL = "transfer";
    /**
     * Every startForeground call uses this id, so each progress update replaces the one
     * notification instead of adding another.
     */
    public static final int NOTIFICATION_ID = 1;
    /** Action code (a JobType ordinal, 7 the count, 8 add to playlist) to its name. */
    public static final int[] actionLabels = {R.string.actionCopy, R.string.actionMove,
            R.string.actionDelete, R.string.newFolder, R.string.actionExtract, R.string.actionZip,
            R.string.rename, R.string.info, R.string.actionAddToPlayList};

    /**
     * One binder per service, returned by onBind for every bind, so all clients reach the same
     * instance through getService.
     */
    public final Binder binder = new LocalBinder();

    public final class LocalBinder extends Binder {
        public TransferService getService() {
            return TransferService.this;
        }
    }

    /**
     * Codes from 0 to 8 pick a label, since actionLabels has 9 entries; -1 or 9 returns null
     * instead of throwing, and 2 gives the actionDelete string.
     */
    public static String getActionName(Context context, int code) {
        return code >= 0 && code < actionLabels.length ? context.getString(actionLabels[code]) : null;
    }

    /**
     * Gives the same string as getActionName for every code, null included.
     */
    public static String getActionTitle(Context context, int code) {
        return getActionName(context, code);
    }

    public static String getActionLabel(Context context, int code) {
        return getActionName(context, code);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** Shows the progress of the running job; the notification opens contentIntent. */
    public void showProgress(byte percent, String name, Intent contentIntent) {
        final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        final Notification.Builder builder;
        // Channels exist only from API 26, and such builders need a channel id; calling
        // createNotificationChannel again with an existing id does not add a second channel.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        // The bar is determinate with a maximum of 100, so percent is read as 0 to 100.
        builder.setSmallIcon(R.mipmap.launch)
                .setContentTitle(name)
                .setProgress(100, percent, false)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, contentIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        final Notification notification = builder.build();
        // From API 29 the service is started with the data-sync foreground type.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIFICATION_ID, notification,
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    /** Removes the notification once no action runs. */
    public void finish() {
        // Only the foreground state and notification go; the service itself keeps running while
        // bound.
        if (Build.VERSION.SDK_INT >= 24) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
    }
}
