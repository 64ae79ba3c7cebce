package com.lanmebex.nexususb.importer;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.httpserver.SocketServer;
import receivers.Attribute;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import storage.file.VirtualFileNode;

/**
 * When the NioSocketServerService starts it reports here to initialize the web
 * interface.
 */
public final class ServerConnectionReceiver extends BroadcastReceiver implements ServiceConnection {

	public final NexusUsbImporterApplication application;
	/**
	 * The local connection to the service, through which we can check the status.
	 */
	public NioSocketServerService service;
	/**
	 * The address of the running server, used to build its URL.
	 */
	public InetSocketAddress remoteAddress;

	/**
	 * Handles notification of changes to the service server and sets up the web server once the
	 * socket server has started.
	 */
	public ServerConnectionReceiver(NexusUsbImporterApplication application) {
		super();
		this.application = application;
	}

	public static StringBuilder buildServerUrl(ServerConnectionReceiver server) {
		StringBuilder result = null;
		if (server.remoteAddress != null) {
			result = new StringBuilder("http://");
			result.append(server.remoteAddress.getAddress().getHostAddress());
			result.append(':');
			result.append(server.remoteAddress.getPort());
		}
		return result;
	}

	public void initServer(SocketServer newServer) {
		// Only the first call creates the sink, and later calls return at once. The lock keeps
		// concurrent calls from creating two sinks.
		synchronized (this) {
			if (application.ready == null) try {
				VirtualFileNode rootNode = application.getRootNode();
				// The first public constructor is taken and must accept (SocketServer, FileNode) in
				// that order. Any reflection failure is rethrown unchecked.
				Constructor<?> constructor = NioSocketServerService.getServiceClass().getConstructors()[0];
				application.ready = (FileIndexSink) constructor.newInstance(newServer, rootNode);
			} catch (Exception ill) {
				throw new RuntimeException(ill);
			}
			else
				return;
		}
		// Queued actions run only after the sink has the id map and the server address is set.
		application.ready.setFilesById(application.registry);
		remoteAddress = newServer.getLocalAddress();
		Runnable pendingAction;
		// The queue is drained until empty, so actions added while draining also run.
		while ((pendingAction = application.pendingActions.poll()) != null) {
			pendingAction.run();
		}
		// The disconnect receiver is registered at most once per application.
		if (application.attribute == null) {
			application.attribute = new Attribute(application);
			ContextCompat.registerReceiver(application, application.attribute, new IntentFilter(
					"com.lorsalor.nexususb.DISCONNECT"), ContextCompat.RECEIVER_NOT_EXPORTED);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		// A start broadcast is ignored until the service is bound and its server exists.
		// onServiceConnected covers a server that started earlier.
		if ("socketServerStarted".equals(action)
				&& service != null && service.server != null) {
			initServer(service.server);
		} else if ("socketServerStartFailed".equals(action)) {
			// On failure, each queued action is removed and told of the failure instead of being
			// run.
			for (FailableRunnable failable; (failable = application.pendingActions.poll()) != null;) {
				failable.onStartFailed();
			}
		}
	}

	/**
	 * Handles notification of web server connectivity.
	 * @param className The connected service component name.
	 * @param binder The ServiceBinder.
	 */
	@Override
	public void onServiceConnected(ComponentName className, IBinder binder) {
		final ServiceBinder serviceBinder = (ServiceBinder) binder;
		service = serviceBinder.service;
		IntentFilter socketServerIntents = new IntentFilter("socketServerStarted");
		socketServerIntents.addAction("socketServerStartFailed");
		socketServerIntents.addAction("socketServerStopped");
		// Registering before checking service.server means a start that happens between the two is
		// still caught.
		LocalBroadcastManager.getInstance(application).registerReceiver(this, socketServerIntents);
		if (service.server != null) {
			initServer(service.server);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName arg0) {
		// The sink and address are kept; only the service reference and the broadcasts are
		// dropped.
		service = null;
		LocalBroadcastManager.getInstance(application).unregisterReceiver(this);
	}
}
