/*
 * Serves requests under "/webdav" from one root node. The path is resolved below the root; folders
 * get a listing, files get a FileResponse, and anything unresolved gets a 404.
 */
package app.http;

import java.io.IOException;

import app.httpserver.HttpRequest;
import storage.file.FileLookup;
import storage.file.FileNode;

public final class WebdavResponseFactory implements ResponseFactory {

	public final FileNode root;

	public WebdavResponseFactory(FileNode root) {
		this.root = root;
	}

	public static FileNode resolvePrefixed(FileNode root, String requestPath, String prefix) throws IOException {
	// The prefix must end at a path boundary: "/webdav" and "/webdav/a" match, but "/webdavx" does
	// not.
	if(requestPath.startsWith(prefix) && (requestPath.length() == prefix.length() || requestPath.charAt(prefix.length()) == '/')) {
	FileNode file;
	if(prefix.length() == requestPath.length()) {
	file = root;
	} else {
	String[] path = requestPath.substring(prefix.length() + 1).split("/");
	file = FileLookup.resolve(root, path);
	}
	// The resolved node is returned only if its path lies under the root's path; otherwise the
	// result is null, as for a failed lookup.
	return file != null ? file.getPath().startsWith(root.getPath()) ? file : null : null;
	}
	return null;
	}

	@Override
	public final BaseResponse createResponse(HttpRequest request) {
		// Requests without a parsable URI path get a 404.
		if(request.uri() == null || request.uri().getPath() == null) {
			return new NotFoundResponse();
		}
		String requestPath = request.uri().getPath();
		try {
			FileNode res = resolvePrefixed(root, requestPath, "/webdav");
			if(res == null) {
				return new NotFoundResponse();
			} else if(res.isDirectory()) {
				return new DirectoryListingResponse(res, requestPath);
			} else {
				return new FileResponse(res);
			}
		} catch (IOException ex) {
			// Lookup failures become a 500 whose body shows the exception text.
			return new ErrorResponse("HTTP/1.1 500 Internal Server Error\r\n", ex.toString());
		}
	}
}
