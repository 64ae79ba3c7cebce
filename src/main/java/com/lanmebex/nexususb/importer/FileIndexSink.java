package com.lanmebex.nexususb.importer;

import app.http.ResponseFactory;
import app.media.metadata.MediaEntry;
import app.media.metadata.MediaFileEntry;
import java.util.HashMap;
import java.util.List;

/**
 * Passes parsed media data to the web server.
 */
public interface FileIndexSink extends ResponseFactory {
	/**
	 * Implementations are built by reflection from a public (SocketServer, FileNode) constructor.
	 */
	void setFiles(List<MediaFileEntry> newFiles);
	void setFilesById(HashMap<Long, MediaEntry> filesById);
}
