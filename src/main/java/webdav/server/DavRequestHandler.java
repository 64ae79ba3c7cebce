/*
 * Serves WebDAV DELETE, MKCOL, MOVE and PUT on a FileNode tree, chosen by the mode fixed at
 * construction: 0, 2 and 3, with any other value meaning PUT. Mode 1 is served by
 * HandlerRegistry.handle and never calls into this method. Each branch resolves paths under the
 * registered prefix with WebdavResponseFactory.resolvePrefixed and maps missing targets, conflicts
 * and read-only parents to status responses. IOException becomes 500. Every branch except a
 * successful PUT sets response, which is started on the selection key at the end.
 */
package webdav.server;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.SelectionKey;

import app.http.BaseResponse;
import app.http.ErrorResponse;
import app.http.ForbiddenResponse;
import app.http.NotFoundResponse;
import app.http.PutResponse;
import app.http.StatusResponse;
import app.http.WebdavResponseFactory;
import app.httpserver.HttpRequest;
import app.httpserver.Session;
import events.EventBus;
import filecopy.FileOperationBatch;
import filecopy.JobType;
import storage.file.FileNode;
import util.tasks.DirectExecutor;

public final class DavRequestHandler extends HandlerRegistry {

    public final int mode;

    public DavRequestHandler(final int mode) {

        super();
        this.mode = mode;
    }

    public final void handleRequest(final FileNode root, final Session worker, final String path, final SelectionKey key) {

        BaseResponse response;
        switch (mode) {
            case 0: { // DELETE

                String query = worker.request.uri().getPath();

                try {

                    FileNode entry = WebdavResponseFactory.resolvePrefixed(root, query, path);

                    // A null resolution is answered with 404.
                    if (entry == null) {

                        response = new StatusResponse("HTTP/1.1 404 Not Found\r\n");

                    } else {

                        // Directories are removed by a DELETE job in a FileOperationBatch posted
                        // on a new EventBus with DirectExecutor; plain files are deleted directly.
                        // In both cases 204 is sent once this returns.
                        if (entry.isDirectory()) {

                            final EventBus batch = new EventBus(DirectExecutor.INSTANCE);
                            final FileOperationBatch operation = new FileOperationBatch(batch);
                            operation.addJob(entry, null, JobType.DELETE);
                            batch.post(operation);

                        } else {

                            entry.delete();
                        }

                        response = new StatusResponse("HTTP/1.1 204 No Content\r\n");
                    }

                } catch (final IOException e) {

                    response = new ErrorResponse("HTTP/1.1 500 Internal Server Error\r\n", e.toString());
                }

                break;
            }
            case 2: { // MKCOL

                String query = worker.request.uri().getPath();

                try {

                    // Example: /dav/a/new splits into the parent /dav/a, which must resolve, and
                    // the new name new.
                    final String[] segments = splitPath(query);
                    FileNode entry = WebdavResponseFactory.resolvePrefixed(root, segments[0], path);

                    if (entry == null) {

                        response = new ErrorResponse("HTTP/1.1 409 Conflict\r\n", "Parent Dir not found");
                    } else {

                        entry = entry.getChild(segments[1]);

                        // An existing name is refused with 405 rather than overwritten.
                        if(entry.exists()){

                            response = new ErrorResponse("HTTP/1.1 405 Method Not Allowed\r\n","Collection Exists");
                        } else {

                            entry.mkdir();
                            response = new StatusResponse("HTTP/1.1 201 Created\r\n");
                        }
                    }

                } catch (final IOException e) {

                    response = new ErrorResponse("HTTP/1.1 500 Internal Server Error\r\n", e.toString());
                }

                break;
            }
            case 3: { // MOVE

                String query = worker.request.uri().getPath();

                try {

                    FileNode source = WebdavResponseFactory.resolvePrefixed(root, query, path);

                    if(source == null){

                        response = new ErrorResponse("HTTP/1.1 404 Not Found\r\n", "Source file not found");

                    } else {

                        final HttpRequest request = worker.request;
                        query = request.headerValue(request.headerIndex("Destination"));
                        // URI.getPath decodes percent escapes, so a Destination path of
                        // /dav/b/x%20y becomes /dav/b/x y and splits into /dav/b and x y. A
                        // malformed header value raises URISyntaxException, which is answered with
                        // 400.
                        query = new URI(query).getPath();  // Decode the file path.
                        final String[] segments = splitPath(query);
                        FileNode destParent = WebdavResponseFactory.resolvePrefixed(root, segments[0], path);

                        if (destParent == null) {

                            response = new ErrorResponse("HTTP/1.1 409 Conflict\r\n", "Destination directory not found");

                        } else {

                            // A read-only destination parent is refused with 403 before anything
                            // is deleted.
                            if (destParent.isReadOnly()) {
                                response = new ErrorResponse("HTTP/1.1 403 Forbidden\r\n", "Read Only");

                            } else {

                                destParent = destParent.getChild(segments[1]);
                                String rc = "HTTP/1.1 201 Created\r\n";
                                // An existing target is deleted before the move, and the status
                                // becomes 204 instead of 201 to report the overwrite.
                                if (destParent.exists()) {
                                    destParent.delete();
                                    rc = "HTTP/1.1 204 No Content\r\n";
                                }

                                // A false result from moveTo is thrown as an IOException so that
                                // it gets the same 500 handling as other I/O errors.
                                if (source.moveTo(destParent)) {
                                    response = new StatusResponse(rc);

                                } else {
                                    throw new IOException("Move Failed");
                                }
                            }
                        }
                    }

                } catch (final URISyntaxException e) {
                    response = new ErrorResponse("HTTP/1.1 400 Bad Request\r\n", e.toString());

                } catch (final IOException e) {
                    response = new ErrorResponse("HTTP/1.1 500 Internal Server Error\r\n", e.toString());
                }

                break;
            }
            default: { // PUT

                try {

                    // The parent directory comes from the path without its last segment, and that
                    // segment becomes the new file's name.
                    final String[] segments = splitPath(worker.request.uri().getPath());
                    final FileNode workingDir = WebdavResponseFactory.resolvePrefixed(root, segments[0], path);

                    if (workingDir == null) {

                        response = new NotFoundResponse();

                    } else {

                        if (workingDir.isReadOnly()) {

                            response = new ForbiddenResponse();
                        } else {

                            // PutResponse is constructed with the key and the worker. This path
                            // then returns before response.start, and it is the only branch that
                            // does.
                            new PutResponse(workingDir, worker, segments[1], key);
                            return;
                        }
                    }

                } catch (final IOException e) {

                    response = new ErrorResponse("HTTP/1.1 500 Internal Server Error\r\n", e.toString());
                }

                break;
            }
        }

        response.start(key, worker);
    }
}
