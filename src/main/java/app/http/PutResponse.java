/*
 * Handles a WebDAV-style PUT by doing the file write inside buildHeaders, and chooses the status
 * from whether the file existed beforehand. Any I/O or runtime failure turns into a 500 reply, and
 * the reply never has a body.
 */
package app.http;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import app.httpserver.Session;
import storage.file.FileNode;

/**
 * Answers PUT: reads the request body, writes it to the named file of the folder, and replies 201
 * (created) or 204 (replaced).
 */
public final class PutResponse extends NtfsRecordCursor {

	public final FileNode folder;
	public final String name;

	public PutResponse(FileNode folder, Session session, String name, SelectionKey key) {
		super("HTTP/1.1 201 Created\r\n", new byte[0], false);
		this.folder = folder;
		this.name = name;
		start(key, session);
	}

	/**
	 * Runs once the whole body is in inBuffer.
	 */
	@Override
	public StringBuilder buildHeaders() {
		try {
			FileNode file = folder.getChild(name);
			// Existence is checked before the write channel opens, so the status describes the
			// file as it was before this request.
			String status = file.exists() ? "HTTP/1.1 204 No Content\r\n" : "HTTP/1.1 201 Created\r\n";
			ByteBuffer content = inBuffer == null ? ByteBuffer.allocate(0) : inBuffer;
			// The buffer holds the received bytes in write mode. Flipping it makes them readable
			// from index 0.
			content.flip();
			FileChannel out = file.openWriteChannel();
			try {
				// A channel write may take only part of the buffer, so it is repeated until the
				// buffer is empty.
				while (content.hasRemaining()) {
					out.write(content);
				}
				// When the new content is shorter than an old file, the old tail is cut off. For
				// example, 40 bytes written over a 100-byte file leave a size of 40.
				if (out.size() > out.position()) {
					out.truncate(out.position());
				}
			} finally {
				out.close();
			}
			return new StatusResponse(status).buildHeaders();
		} catch (IOException | RuntimeException e) {
			return new StatusResponse("HTTP/1.1 500 Internal Server Error\r\n").buildHeaders();
		}
	}

	@Override
	public boolean writeBody(SelectionKey key, SocketChannel channel) {
		// All output is in the headers, so there is never a body left to send.
		return true;
	}
}
