/*
 * Bound service that runs the embedded socket server. The first bind builds a SocketServer on the
 * requested port, listening on loopback and, when exposeServer is set and a Wi-Fi address is
 * found, on that address too; it then hands the server to the shared SelectorManager thread for
 * registration. startServer puts the service in the foreground with a notification that offers
 * launch and unmount actions, and broadcasts socketServerStarted locally. onDestroy closes every
 * connection, clears the server and broadcasts socketServerStopped.
 */
package com.lanmebex.nexususb.importer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;

import compat.ForegroundHelper;
import compat.HardwareBufferFactory;

import app.http.FileResponse;
import app.log.LogUtil;
import app.profile.ProfileUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanmebex.nexususb.NexusUsbApplication;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Arrays;
import java.util.Vector;
import java.util.logging.Logger;

import app.httpserver.Endpoint;
import app.httpserver.IdRegistry;
import app.httpserver.SelectorManager;
import app.httpserver.ServerCallback;
import app.httpserver.SocketServer;

public class NioSocketServerService extends Service implements ServerCallback {
    public final ServiceBinder binder = new ServiceBinder(this);
    /**
     * Set by startServer and reset by onDestroy; onBind builds a new server only while this is
     * null.
     */
    public SocketServer server;
    public NotificationChannel notificationChannel;
    /**
     * Created in onCreate; startServer and onDestroy send their local broadcasts through it.
     */
    public LocalBroadcastManager broadcastManager;

    public static Class<WebDavFileHandler> getServiceClass() {
        return WebDavFileHandler.class;
    }

    /**
     * Show an ongoing notification when the service is running
     */
    public final Notification buildNotification() {
        // The unmount action fires a broadcast carrying the DISCONNECT action; FLAG_IMMUTABLE
        // stops a receiver from altering its intent.
        PendingIntent shutdownIntent = PendingIntent.getBroadcast(this,
                0, new Intent("com.lorsalor.nexususb.DISCONNECT"),
                PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder;
        // From O the builder comes from HardwareBufferFactory, because notifications there need a
        // channel; older versions use the plain builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = HardwareBufferFactory.createBuilder(this);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setVisibility(Notification.VISIBILITY_PRIVATE);
        int mode = NexusUsbApplication.MODE_DEFAULT;

        PackageManager packageManager = getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(getPackageName());
        final PendingIntent launchIntent;
        // The content intent is null when the package has no launch activity, so tapping the
        // notification then opens nothing.
        if (intent == null) {
            launchIntent = null;
        } else {
            launchIntent = PendingIntent.getActivity(this,0,
                    intent, PendingIntent.FLAG_IMMUTABLE);
        }
        builder.setContentIntent(launchIntent)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.webServerNotification))
                .setSmallIcon(R.drawable.pen_drive)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), getApplicationInfo().icon));

        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel,
                getText(R.string.unmount), shutdownIntent).build();
        return builder.build();
    }

    /**
     * Starts the server
     */
    public final void startServer(SocketServer server) {
        this.server = server;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created and registered once per service instance, before the first
            // foreground notification that needs it.
            if (notificationChannel == null) {
                notificationChannel = HardwareBufferFactory
                        .createChannel(getString(R.string.webServerNotification));
                HardwareBufferFactory.registerChannel(notificationChannel);
                NotificationManager notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notifyManager.createNotificationChannel(notificationChannel);
            }
        }

        // From Q ForegroundHelper starts the foreground state; earlier versions call
        // startForeground with notification id 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundHelper.startForeground(this, buildNotification());
        } else {
            startForeground(1, buildNotification());
        }

        Intent intent = new Intent("socketServerStarted");
        // The local broadcast reaches only receivers in this process.
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // A server is built only while none exists, and every bind returns the same binder.
        if (server == null) {
            // map the address
            boolean exposeServer = intent.getBooleanExtra("exposeServer", false);
            // The port defaults to 0 when the intent has no port extra, which is the case when
            // runWhenReady runs with WebDAV off.
            int port = intent.getIntExtra("port", 0);
            Inet4Address loopback = null;
            try {
                // getByAddress with a null host name builds the address from the raw bytes, with
                // no DNS lookup.
                loopback = (Inet4Address) InetAddress.getByAddress(null, ProfileUtils.LOOPBACK_ADDRESS);
            } catch (UnknownHostException e) {
                int logLevel = LogUtil.level.intValue();
                loopback = null;
            }
            Inet4Address wifi = exposeServer ? ProfileUtils.getWifiIpv4Address(this) : null;
            // The Wi-Fi address is included only when exposeServer is set and one is found (an
            // unconnected Wi-Fi reads 0.0.0.0, every address); loopback is always last.
            InetAddress[] addresses = wifi == null || wifi.isAnyLocalAddress() ? new InetAddress[]{loopback} : new InetAddress[]{wifi, loopback};

            String origins[];
            // exposeServer selects a one-entry allowed-origin list and otherwise an empty one. The
            // list is kept in a static field of FileResponse, shared by all servers in the
            // process.
            if (exposeServer) {
                origins = new String[]{"http://="};
                Arrays.sort(origins);
            } else {
                origins = new String[]{};
                Arrays.sort(origins);
            }
            FileResponse.allowedOrigins = origins;

            SocketServer socketServer = new SocketServer(port, addresses);
            // The service is the server's callback, and onDestroy reads it back through
            // server.listener.
            socketServer.listener = this;
            SelectorManager selectorThread;
            // The class lock ensures that only one SelectorManager is created and started, however
            // many binds race here.
            synchronized (SelectorManager.class) {
                if (SelectorManager.instance == null) {
                    (SelectorManager.instance = new SelectorManager()).start();
                }
                selectorThread = SelectorManager.instance;
            }
            // The server is queued rather than registered directly. Waking the selector makes a
            // blocked select return at once, so its thread can take the queued registration.
            selectorThread.pendingRegistrations.add(socketServer);
            Selector selector = selectorThread.selector;
            // The selector can still be null if the thread has not opened it yet, in which case
            // the wakeup is skipped.
            if (selector != null) {
                selector.wakeup();
            }
        }
        return binder;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        SocketServer server = this.server;
        if (server != null) {
            Logger.getLogger("NioSocketServer").info("NioSocketServer.shutdown()");
            Vector<Endpoint> connections = server.endpoints;
            // Every connection is closed. Each is taken from the front, its key cancelled when
            // present (closing its channel), then its log id released.
            if (!connections.isEmpty()) {
                while (!connections.isEmpty()) {
                    Endpoint connectionEntry = connections.remove(0);
                    if (connectionEntry.key != null) {
                        SelectorManager.cancelKey(connectionEntry.key);
                    }
                    IdRegistry.release(connectionEntry.logId);
                }
            }
            final ServerCallback listener = server.listener;
            if (listener != null) {
                // The cast relies on onBind having set the listener to this service.
                NioSocketServerService serverService = (NioSocketServerService) listener;
                serverService.server = null;
                serverService.broadcastManager.sendBroadcast(new Intent("socketServerStopped"));
                serverService.stopSelf();
            }
        }
    }

    /**
     * True when any connection still holds a valid key, meaning one that is not cancelled and
     * whose channel and selector are open.
     */
    private boolean hasValidKey(Vector<Endpoint> connections) {
        for (Endpoint entry : connections) {
            SelectionKey key = entry.key;
            if (key != null && key.isValid()) {
                return true;
            }
        }
        return false;
    }
}
