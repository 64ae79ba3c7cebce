/*
 * Turns each HTTP request into a WebDAV response. It resolves the URI path under the fixed prefix
 * "/webdav" against root and answers 404 when the path is missing or nothing matches. Otherwise it
 * picks a PROPFIND or a REPORT response by the handler's mode.
 */
package webdav.server2;

import java.io.IOException;
import java.net.InetSocketAddress;

import app.http.BaseResponse;
import app.http.ErrorResponse;
import app.http.NotFoundResponse;
import app.http.ResponseFactory;
import app.http.WebdavResponseFactory;

import storage.file.FileNode;

import app.httpserver.HttpRequest;

public abstract class WebDavHandler implements ResponseFactory {
	public final InetSocketAddress address;
	public final String prefix;
	public final FileNode root;

	public WebDavHandler(final InetSocketAddress address, final FileNode root) {
		this.address = address;
		this.prefix = "/webdav";
		this.root = root;
	}

	@Override
	public final BaseResponse createResponse(final HttpRequest request) {
		if (request.uri() == null || request.uri().getPath() == null)
			return new NotFoundResponse();
		String filePath = request.uri().getPath();
		try {
			// resolvePrefixed can throw IOException without declaring it
			if (false) {
				// Never runs; it only makes IOException a possible exception of the try body, so
				// the catch below is accepted.
				throw (IOException) null;
			}
			FileNode file = WebdavResponseFactory.resolvePrefixed(root, filePath, prefix);
			if (file == null)
				return new NotFoundResponse();
			// Folders get a trailing slash, so "/webdav/docs" becomes "/webdav/docs/", and
			// PropfindResponse appends child names directly to it.
			filePath = file.isDirectory() && filePath.charAt(filePath.length() - 1) != '/' ? filePath + "/" : filePath;

			// Requires this handler to be a ModeWebDavHandler; any other subclass throws
			// ClassCastException, which the IOException catch does not handle.
			ModeWebDavHandler mode = (ModeWebDavHandler) this;
			switch (mode.mode) {
				case 0: {
					return new PropfindResponse(file, filePath, mode);
				}
				default: {
					return new ReportResponse(filePath, mode);
				}
			}
		} catch (IOException e) {
			return new ErrorResponse("HTTP/1.1 500 Internal Server Error\r\n", e.toString());
		}
	}
}
