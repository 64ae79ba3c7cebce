/*
 * Registers WebDAV and file routes on a socket server for a root file tree, and answers requests
 * that name an indexed media entry either by numeric id or by its encoded path. The constructor
 * always adds GET, HEAD and POST routes. When a root is given it also adds PROPFIND, and it adds
 * write methods only if the root or one of its volumes is writable. The setters hand over the map
 * and list that createResponse searches, and setFilesById has to run before any request reaches
 * findFileById or the /tc/ lookup. A found entry is then combined with the request's last path
 * part to pick the file to serve.
 */
package com.lanmebex.nexususb.importer;

import app.http.BaseResponse;
import app.http.FileResponse;
import app.http.NotFoundResponse;
import app.http.WebdavResponseFactory;
import app.log.LogUtil;
import app.media.metadata.MediaEntry;
import app.media.metadata.MediaFileEntry;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import storage.file.FileLookup;
import storage.file.FileNode;
import app.httpserver.HttpRequest;
import app.httpserver.OptionsHandler;
import app.httpserver.SocketServer;
import webdav.server.DavRequestHandler;
import webdav.server2.ModeWebDavHandler;

/**
 * Delegates file index data to web server UI.
 */
public class WebDavFileHandler implements FileIndexSink {
	private static final String WEBDAV_PREFIX = "/webdav";
	private final SocketServer server;
	HashMap<Long,MediaEntry> filesById;
	private List<MediaFileEntry> files;

	/**
	 * @param server The web server.
	 */
	public WebDavFileHandler(SocketServer server, FileNode root) {
		this.server = server;
		DavRequestHandler rootWebDav = new DavRequestHandler(1);
		rootWebDav.register(this, "/");
		if (root != null) {
			// Check if handler for this filesystem should be attached to the server.
			rootWebDav.register(new WebdavResponseFactory(root), WEBDAV_PREFIX);
			server.addRoute("PROPFIND", new OptionsHandler(1,
					new ModeWebDavHandler(server.getLocalAddress(), root, 0)));
			// PROPPATCH, PUT, MOVE, MKCOL and DELETE are routed only when root.isReadOnly()
			// returns false for the root or, below the virtual root, for a volume.
			boolean readOnly = root.isReadOnly();
			// readOnly starts as the root's flag, and while it is true it is ANDed with each
			// volume's flag. For example, a read-only root with volumes (true, false) ends at
			// false, so the write routes are added.
			if (readOnly && root.getChildren() != null)
				for (FileNode volume : root.getChildren()) readOnly &= volume.isReadOnly();
			if (!readOnly) {
				server.addRoute("PROPPATCH", new OptionsHandler(1,
					new ModeWebDavHandler(server.getLocalAddress(), root, 1)));
				DavRequestHandler putResponse = new DavRequestHandler(4);
				putResponse.register(root, WEBDAV_PREFIX);
				server.addRoute("PUT", putResponse);
				DavRequestHandler moveResponse = new DavRequestHandler(3);
				moveResponse.register(root, WEBDAV_PREFIX);
				server.addRoute("MOVE", moveResponse);
				DavRequestHandler mkcolResponse = new DavRequestHandler(2);
				mkcolResponse.register(root, WEBDAV_PREFIX);
				server.addRoute("MKCOL", mkcolResponse);
				DavRequestHandler deleteResponse = new DavRequestHandler(0);
				deleteResponse.register(root, WEBDAV_PREFIX);
				server.addRoute("DELETE", deleteResponse);
			}
		}

		server.addRoute("GET", rootWebDav);
		server.addRoute("HEAD", rootWebDav);
		server.addRoute("POST", rootWebDav);
	}

	private MediaEntry findFileById(long id) {
		// The map lookup comes first, and the list is scanned linearly only on a miss, so entries
		// present in either source are found.
		MediaEntry result = filesById.get(id);
		if (result == null && files != null) {
			for (MediaFileEntry file : files) {
				if (file.getKey() == id) {
					result = file;
					break;
				}
			}
		}
		return result;
	}

	@Override
	public void setFiles(List<MediaFileEntry> files) {
		this.files = files;
	}

	@Override
	public void setFilesById(HashMap<Long, MediaEntry> filesById) {
		this.filesById = filesById;
	}

	@Override
	public BaseResponse createResponse(HttpRequest request) {
		if (LogUtil.isLoggable(Level.FINE))
			LogUtil.logFormatted(Level.FINE, LogUtil.FORMAT_REQUEST, request.lines[0]);
		String path = request.path();
		String[] pathParts = FileLookup.splitPath(path);
		MediaEntry entry = null;
		if (path.startsWith("/tc/")) {
			// substring(3) keeps the slash that follows "tc". For example, "/tc/a%20b" becomes
			// "/a%20b" and decodes to "/a b", which is then compared with each entry's file path.
			String encoded = path.substring(3);
			// URL decoding: "%xx" is a hex byte, '+' a space
			byte[] bytes = new byte[encoded.length()];
			int length = 0;
			for (int i = 0; i < encoded.length(); i++) {
				char c = encoded.charAt(i);
				if (c == '%') {
					try {
						// A truncated escape such as a trailing "%2" makes substring throw, and
						// non-hex digits make parseInt throw, so both end in a not-found response.
						bytes[length++] = (byte) Integer.parseInt(encoded.substring(i + 1, i + 3), 16);
					} catch (IndexOutOfBoundsException e) {
						return new NotFoundResponse();
					} catch (NumberFormatException e) {
						return new NotFoundResponse();
					}
					i += 2;
				} else if (c == '+') {
					bytes[length++] = ' ';
				} else {
					bytes[length++] = (byte) c;
				}
			}
			String name;
			try {
				name = new String(bytes, 0, length, "UTF-8");
				// This rejects empty names and any path segment made only of two or more dots,
				// such as "/a/../b".
				if (name.length() <= 0 || name.matches("(.*/)?\\.{2,}(/.*)?")) {
					name = null;
				}
			} catch (UnsupportedEncodingException e) {
				name = null;
			}
			if (name != null) {
				for (MediaEntry mediaEntry : filesById.values()) {
					if (name.equals(mediaEntry.file.getPath())) {
						entry = mediaEntry;
						break;
					}
				}
			}
		} else if (pathParts.length > 2) {
			try {
				// The third split part is taken as the id. A non-numeric value leaves entry null,
				// which gives a not-found response.
				String idString = pathParts[2];
				entry = findFileById(Long.parseLong(idString));
			} catch (NumberFormatException ignored) {
			}
		}
		if (entry != null) {
			// The last path part names the file to serve relative to the entry's file, so it must
			// pass isPlainName first.
			String name = pathParts[pathParts.length - 1];
			if (isPlainName(name)) try {
				FileNode file = BaseResponse.resolveFile(entry.file, name);
				return new FileResponse(file);
			} catch (FileNotFoundException ignored) {
				LogUtil.log(Level.FINE, "Not Found: ".concat(path));
			} catch (IOException e) {
				LogUtil.appendRecord(Level.WARNING, "Failed Opening File: ".concat(path), null, e);
			}
		}
		return new NotFoundResponse();
	}

	/**
	 * A single file name, in raw or URL encoded form, that does not lead out of its folder.
	 */
	private static boolean isPlainName(String name) {
		String decoded;
		try {
			decoded = URLDecoder.decode(name, "UTF-8");
		} catch (IllegalArgumentException e) {
			return false;
		} catch (UnsupportedEncodingException e) {
			return false;
		}
		// Both the raw and the decoded forms are checked, so an encoded slash such as "%2F" or an
		// encoded ".." is still refused.
		for (String s : new String[] { name, decoded }) {
			if (s.equals("..") || s.indexOf('/') >= 0 || s.indexOf('\\') >= 0 || s.indexOf('\0') >= 0)
				return false;
		}
		return true;
	}
}
