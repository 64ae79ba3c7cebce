package app.httpserver;

import android.content.Intent;

import com.lanmebex.nexususb.importer.NioSocketServerService;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import app.log.LogUtil;
import webdav.server.RequestHandler;

/**
 * HTTP request server.
 *
 * Accepts connections on its endpoints and dispatches each request
 * to the handler registered for the request method.
 */
public final class SocketServer implements ChannelHandler {

	/**
	 * Decodes request headers as UTF-8
	 */
	public final static CharsetDecoder decoder;

	static {
		Charset charset = Charset.forName("UTF-8");
		charset.newEncoder();
		decoder = charset.newDecoder();
	}

	/**
	 * Addresses and ports to listen for incoming connections on.
	 */
	public final Vector<Endpoint> endpoints = new Vector<>(2);

	public ServerCallback listener;

	/**
	 * Request handlers by HTTP method
	 */
	public final HashMap<String, RequestHandler> handlers = new HashMap<>();

	/**
	 * Creates an addressed to listen for incoming messages on
	 * this host.
	 * @param port Listening port number
	 * @param addresses Array of addresses to bind with
	 */
	public SocketServer(int port, InetAddress...addresses) {
		this.handlers.put("OPTIONS", new OptionsHandler(this));
		for (InetAddress inetAddress : addresses) {
			endpoints.add(new Endpoint(inetAddress, port));
		}
	}

	/**
	 * <ul><li>Accepts a new SocketChannel and registers it with
	 * the selector of key</li>
	 * <li>Begins reading the request by calling
	 * {@link Session#handleRead(SelectionKey)}</li></ul>
	 *
	 * @param key Key to be handled
	 */
	@Override
	public void handleRead(SelectionKey key) {
		try {
		    if (key.isAcceptable()) {
		    	ServerSocketChannel server =
		    			(ServerSocketChannel) key.channel();
				SocketChannel sc = server.accept();
				sc.configureBlocking(false);
				SelectionKey sc_key = sc.register(key.selector(), SelectionKey.OP_READ);
				Session session = new Session(this);
				sc_key.attach(session);
				session.handleRead(sc_key);
			}
		} catch (IOException e) {
			Logger.getLogger("NioSocketServer").severe(
					"NioSocketServer.process() failed" + e);
		    SelectorManager.cancelKey(key);
		}
	}

	/**
	 * The server has no IdRegistry id.
	 */
	@Override
	public int getId() {
		return Integer.MIN_VALUE;
	}

	public InetSocketAddress getLocalAddress() {
		Endpoint address = endpoints.isEmpty() ? null : endpoints.firstElement();
		return new InetSocketAddress(address.address, address.port);
	}

	/**
	 * Invoked from the SelectorManager Thread
	 * to bind each Endpoint to a new selectedKey.
	 *@param selector Selector used to register the server socket channel
	 */
	public synchronized void bind2(Selector selector) {
		ServerSocketChannel server = null;
		try {
			for (int i = 0; i < endpoints.size(); i++) {
				server = selector.provider().openServerSocketChannel();
				Endpoint endpoint = endpoints.get(i);
				server.socket().bind(new InetSocketAddress(
						endpoint.address, endpoint.port));

				// Set the port the server channel is bound to so that port=0 will retain this port on restart
				if (endpoint.port == 0) {
					endpoint.port = server.socket().getLocalPort();
				}

				// Initialize endpoint
				server.configureBlocking(false);
				endpoint.key = server.register(selector, SelectionKey.OP_ACCEPT, this);
				endpoint.logId = IdRegistry.allocate("Server " + endpoint.address + ":" + endpoint.port);
		    }
			if (listener != null) {
				((NioSocketServerService) listener).startServer(this);
			}
		} catch (IOException e) {
			// Close any socket which is not yet registered
			if (server != null) {
				try {
					server.close();
				} catch (IOException e1) {
				}
			}
			onStartFailed(e);
		}
		notify();
	}

	public void onStartFailed(IOException e) {
		Logger.getLogger("NioSocketServer").log(Level.SEVERE,
				"NioSocketServer.initException()",
				e);
		if (listener != null) {
			NioSocketServerService service = (NioSocketServerService) listener;
			LogUtil.log(Level.INFO, LogUtil.TAG_NIO, e.toString());
			service.stopSelf();
			service.broadcastManager.sendBroadcast(new Intent("socketServerStartFailed"));
		}
	}

	/**
	 * Adds a request handler to this server.
	 *
	 * Any existing handler will be replaced.
	 *
	 * @param route Request method name
	 * @param handler Service class instance to handle server requests
	 */
	public void addRoute(String route, RequestHandler handler) {
		handlers.put(route, handler);
	}

}
