/*
 * Selection-key attachment, called on readiness; cancelKey releases its id.
 */
package app.httpserver;

import java.nio.channels.SelectionKey;

public interface ChannelHandler {

	void handleRead(SelectionKey key);

	int getId();
}
