/*
 * Routes requests by path prefix. handlers holds PathHandlerEntry items kept sorted by path,
 * indexOfPath picks the last entry whose path prefixes the query, and handle dispatches to that
 * entry. handle assumes this object is a DavRequestHandler and uses its mode to treat the entry's
 * value either as a response factory or as a FileNode root.
 */
package webdav.server;

import java.nio.channels.SelectionKey;
import java.util.ArrayList;
import java.util.Collections;

import app.http.NotFoundResponse;
import app.http.ResponseFactory;
import app.httpserver.Session;
import storage.file.FileNode;

public abstract class HandlerRegistry implements RequestHandler {

    public final ArrayList handlers = new ArrayList(2);

    /**
     * Precondition: the path contains a '/', otherwise substring(0, -1) throws. Example:
     * /dav/a/file.txt gives /dav/a and file.txt, and /x gives an empty parent and x.
     */
    public static String[] splitPath(String path) {

        final String[] parts = new String[2];

        if (path.length() > 2 && path.endsWith(FileNode.SEPARATOR)) {
            path = path.substring(0, path.length() - 1);
        }

        final int idx = path.lastIndexOf('/');
        parts[0] = path.substring(0, idx);
        parts[1] = path.substring(idx + 1);

        return parts;
    }

    @Override
    public final boolean matches(final String query) {

        return indexOfPath(query) >= 0;
    }

    @Override
    public final void handle(final SelectionKey key, final Session worker) {

        final java.net.URI uri = worker.request.uri();
        // A missing URI or path is answered with 404, the same as an unmatched path.
        final int index = uri == null || uri.getPath() == null ? -1 : indexOfPath(uri.getPath());

        if (index >= 0) {

            final PathHandlerEntry resolver = (PathHandlerEntry) this.handlers.get(index);
            final String path = resolver.path;
            final DavRequestHandler handler = (DavRequestHandler) this;

            // In mode 1 the registered value is a response factory, otherwise a root directory.
            if (handler.mode == 1) {

                ((ResponseFactory) resolver.value).createResponse(worker.request).start(key, worker);

            } else {

                handler.handleRequest((FileNode) resolver.value, worker, path, key);
            }

        } else {

            new NotFoundResponse().start(key, worker);
        }
    }

    public final void register(final Object handler, final String path) {

        this.handlers.add(new PathHandlerEntry(path, handler));
        Collections.sort(this.handlers);
    }

    public final int indexOfPath(final String query) {

        final ArrayList handlers = this.handlers;

        // Sorting on each register keeps this backward scan valid and makes longer prefixes win:
        // /dav/photos sorts after /dav, so /dav/photos/x matches /dav/photos first.
        for (int i = handlers.size() - 1; i >= 0; --i) {

            if (query.startsWith(((PathHandlerEntry) handlers.get(i)).path)) {

                return i;
            }
        }

        return -1;
    }
}
