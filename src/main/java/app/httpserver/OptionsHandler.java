/*
 * Answers requests with a list of names. In mode 0 the target is the server, and the names are its
 * handler keys: all of them for the path "*", otherwise those whose handler matches the URI path.
 * In any other mode the target is cast to a response factory, and the response it builds for the
 * request is started.
 */
package app.httpserver;

import java.nio.channels.SelectionKey;
import java.util.ArrayList;
import java.util.List;

import app.http.ListResponse;
import app.http.ResponseFactory;
import webdav.server.RequestHandler;

public final class OptionsHandler implements RequestHandler {

	public OptionsHandler(SocketServer server) {
		this(0, server);
	}

	/**
	 * 
	 * @param target ResponseFactory or SocketServer
	 */
	public OptionsHandler(int mode, Object target) {
		this.mode = mode;
		this.target = target;
	}

	@Override
	public final boolean matches(String path) {
		return true; // "*" etc
	}

	public final Object target;

	public int mode;

	@Override
	public final void handle(SelectionKey key, Session request) {
		switch (mode) {
		default:
			ResponseFactory factory = (ResponseFactory) target;
			factory.createResponse(request.request).start(key, request);
			break;
		case 0:
			SocketServer server = (SocketServer) target;
			// A request target that fails URI parsing gives a null path, so the list stays empty.
			String path = request.request.uri() == null ? null
					: request.request.uri().getPath();
			List<String> names = new ArrayList<>(
					server.handlers.size());
			if ("*".equals(path)) {
				names.addAll(server.handlers.keySet());
			} else if (path != null) {
				for (String s : server.handlers.keySet()) {
					RequestHandler h = server.handlers.get(s);
					if (h.matches(path)) {
						names.add(s);
					}
				}
			}
			new ListResponse(names).start(key, request);
			break;
		}
	}

}
