package app.httpserver;

/**
 * Listener of a SocketServer (NioSocketServerService): told when the server is bound or fails to start.
 */
public interface ServerCallback {
}
