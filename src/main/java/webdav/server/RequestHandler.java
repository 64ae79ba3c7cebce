/*
 * Contract for path-routed handlers: matches tests a request path, and handle serves the session.
 */
package webdav.server;

import java.nio.channels.SelectionKey;

import app.httpserver.Session;

public interface RequestHandler {

    public boolean matches(String query);

    public void handle(SelectionKey key, Session worker);
}
