package com.lanmebex.nexususb.importer;

import android.os.Binder;

/**
 * Gives other components access to the background service so they can e.g. access the server.
 */
public final class ServiceBinder extends Binder {
	/**
	 * Read by ServerConnectionReceiver on connect to reach the running server.
	 */
	public final NioSocketServerService service;

	public ServiceBinder(NioSocketServerService service) {
		super();
		this.service = service;
	}
}
