/*
 * Builds an HTTP response whose body is held fully in memory. buildHeaders makes the status line
 * and the standard headers, and writeBody sends the body over a nonblocking channel.
 */
package app.http;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import app.httpserver.HttpHeaders;

/**
 * Response with a status line and a body held in memory.
 */
public class NtfsRecordCursor extends BaseResponse {

	public final String status;
	public final ByteBuffer body;
	/**
	 * Header lines added after the standard ones, each ending in CRLF.
	 */
	public String extraHeaders = "";

	public NtfsRecordCursor(String status, byte[] body, boolean close) {
		this.status = status;
		this.body = ByteBuffer.wrap(body);
		this.closeConnection = close;
	}

	@Override
	public StringBuilder buildHeaders() {
		StringBuilder headers = new StringBuilder(status);
		HttpHeaders.appendServerHeader(headers);
		headers.append(HttpHeaders.dateHeader());
		// Content-Type is sent only when there is a body, so empty responses such as OPTIONS or
		// status-only replies carry none.
		if (body.hasRemaining()) {
			headers.append("Content-Type: text/html; charset=\"utf-8\"\r\n");
		}
		// Uses the unsent length of the body, so buildHeaders must run before writeBody moves its
		// position.
		headers.append("Content-Length: ").append(body.remaining()).append("\r\n");
		if (closeConnection) {
			headers.append("Connection: Close\r\n");
		}
		// The blank CRLF at the end closes the header block, after any extra lines.
		return headers.append(extraHeaders).append("\r\n");
	}

	@Override
	public boolean writeBody(SelectionKey key, SocketChannel channel) throws IOException {
		// A single write may send only part of the body. Returning false tells the caller that
		// bytes remain for a later call.
		channel.write(body);
		return !body.hasRemaining();
	}
}
