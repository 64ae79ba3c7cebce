package app.httpserver;

import java.net.InetAddress;
import java.nio.channels.SelectionKey;

/**
 *
 * Address and port a server socket is bound to
 */
public final class Endpoint {

	public final InetAddress address;
	public int port;
	public SelectionKey key;

	/**
	 * IdRegistry logId
	 */
	public int logId;

	public Endpoint(InetAddress address, int port) {
		this.address = address;
		this.port = port;
	}
}
