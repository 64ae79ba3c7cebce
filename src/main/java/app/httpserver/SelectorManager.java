/*
 * Runs one thread that owns a Selector and passes each ready key to the ChannelHandler attached to
 * it. Servers queued in pendingRegistrations are bound on this thread only after select returns.
 * cancelKey detaches a key's handler, releases its id, closes the channel and cancels the key.
 * When the loop ends, instance is cleared and every remaining channel is closed.
 */
package app.httpserver;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class SelectorManager extends Thread {

	public static SelectorManager instance;

	public Selector selector;

	/**
	 * SocketServers which need to bind their address to the manager Selector
	 */
	public final Vector<SocketServer> pendingRegistrations = new Vector<>(3);

	public boolean running;

	public SelectorManager() {
		super("SelectorManager");
		setPriority(4);
	}

	/**
	 * Cancels the key and cleans up associated resources.
	 * @param key Key to cancel
	 */
    public static void cancelKey(SelectionKey key) {
    	if (key != null) {
    		ChannelHandler f = (ChannelHandler) key.attachment();
    		// Detaching first means a second cancelKey on the same key finds no handler and does
    		// not release the id again.
    		key.attach(null);
    		if (f != null) {
    			IdRegistry.release(f.getId());
    		}
	    	try {
				key.channel().close();
			} catch (IOException e) {
			}
            key.cancel();
            // A registered channel is closed only when its selector next deregisters the key.
            key.selector().wakeup();
    	}
    }

	@Override
	public void run() {
		running = true;
		try {
			try {
				System.setProperty("java.net.preferIPv4Stack" , "true");
				System.setProperty("java.net.preferIPv6Addresses", "false");
				selector = Selector.open();
				// May have been registered before selector.open
				if (!pendingRegistrations.isEmpty()) {
					// The wakeup makes the first select return at once, so servers queued earlier
					// are bound without waiting for traffic.
					selector.wakeup();
				}
			} catch (Exception e) {
				Logger.getLogger("NioSocketServer").log(Level.SEVERE, "Selector.open failed.", e);
			}
			int retries = 0;
			while (running) {
				try {
					selector.select();
					retries = 0;
				} catch (Exception e) {
					Logger.getLogger("NioSocketServer").log(Level.WARNING,
							"SelectorManager.run() selector.select() failed",
							e);
					retries++;
					// Four select failures in a row end the loop, and any successful select resets
					// the count.
					if (retries > 3) {
						break;
					}
				}

				// Bind pending socket servers
				while (!pendingRegistrations.isEmpty()) {
					SocketServer server = pendingRegistrations.remove(0);
					server.bind2(selector);
				}

				Set<SelectionKey> selectedKeys = selector.selectedKeys();
				Iterator<SelectionKey> keyIterator = selectedKeys.iterator();
				while (keyIterator.hasNext()) {
				    SelectionKey key = keyIterator.next();
				    // The selector never clears its selected set, so without this removal the same
				    // key would be handled again on the next pass.
				    keyIterator.remove();
				    if (!key.isValid()) {
				    	continue;
				    }
				    if (key.attachment() instanceof ChannelHandler) {
						// Handle accept() or read()
					    ChannelHandler f = (ChannelHandler) key.attachment();
					    try {
						    f.handleRead(key);
						} catch (Exception e) {
							// A handler failure closes only that connection, and the loop goes on
							// serving the other keys.
							cancelKey(key);
							Logger.getLogger("NioSocketServer").log(Level.WARNING,
									"SelectorManager.run() process() failed",
									e);
						    continue;
						}
				    } else {
						Logger.getLogger("NioSocketServer").warning("SelectionManager unmanaged socket!");
				    }
				}
			}
		} finally {
			synchronized(SelectorManager.class) {
				instance = null;
			}
		}
		if (selector != null) {
			for (SelectionKey key : selector.keys()) {
				if (key.channel() != null) {
					try {
						key.channel().close();
					} catch (IOException e) {
					}
				}
				key.cancel();
			}
		}
		running = false;
	}

}
