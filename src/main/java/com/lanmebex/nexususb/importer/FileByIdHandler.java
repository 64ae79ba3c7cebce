package com.lanmebex.nexususb.importer;

import app.http.BaseResponse;
import app.http.FileResponse;
import app.http.NotFoundResponse;
import app.log.LogUtil;
import app.media.metadata.MediaEntry;
import app.media.metadata.MediaFileEntry;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import media.metadata.FileTypeDetector;
import storage.file.FileNode;
import app.httpserver.HttpRequest;
import app.httpserver.OptionsHandler;
import app.httpserver.SocketServer;

public class FileByIdHandler implements FileIndexSink {

	private final SocketServer server;
	HashMap<Long, MediaEntry> filesById;
	private List<MediaFileEntry> files;

	public FileByIdHandler(SocketServer server, FileNode root) {
		// Created by reflection in ServerConnectionReceiver through getConstructors(),
		// so the constructor must stay public
		this.server = server;
		server.addRoute("POST",
				new OptionsHandler(1, this));
	}

	/**
	 * setFilesById must have run before any request arrives. The map is checked first, and the
	 * list is scanned only for ids missing from it. Returns null if neither holds the id.
	 */
	private MediaEntry findFileById(long id) {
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
		// Query string parameters, keys in lower case
		HashMap<String, String> parameters = new HashMap<>();
		String uri = request.path();
		int query = uri.indexOf('?');
		if (query >= 0) {
			// Example: "?id=42&Ext=mp3" gives {id=42, ext=mp3}. A pair with no '=' maps to null,
			// and values are not URL-decoded.
			for (String pair : uri.substring(query + 1).split("&")) {
				String[] keyValue = pair.split("=");
				parameters.put(keyValue[0].toLowerCase(), keyValue.length > 1 ? keyValue[1] : null);
			}
		}
		MediaEntry entry;
		String idString = parameters.get("id");
		try {
			// A missing id gives null and so a not-found reply. A non-numeric id throws
			// NumberFormatException, which is caught below.
			entry = idString == null ? null : findFileById(Long.parseLong(idString));
			if (entry != null) {
				FileNode file = entry.file;
				String ext = parameters.get("ext");
				String name = entry.getName();
				String nameExt = FileTypeDetector.getExtension(name);
				// The entry itself is served when no ext is asked for, the name has no extension,
				// or the two match.
				if (ext == null || nameExt == null || ext.equals(nameExt)) {
					return new FileResponse(file);
				} else {
					// Look for a sibling file with the same base name and the requested extension
					int dot = name.lastIndexOf('.');
					// dot > 0 skips names that start with a dot. The base name before the last dot
					// is joined to ext, with a dot put in when ext has none.
					if (dot > 0) {
						FileNode dir = file.getParent();
						for (FileNode f : dir.getChildren()) {
							if ((name.substring(0, dot) + (ext.startsWith(".") ? ext : "." + ext)).equals(f.getName()))
								return new FileResponse(f);
						}
					}
				}
			}
		} catch (Exception ignored) {
			// NumberFormatException, or an IOException that the nodes throw undeclared
		}
		// A missing entry, bad id, I/O error or unmatched sibling all end here.
		return new NotFoundResponse();
	}
}
