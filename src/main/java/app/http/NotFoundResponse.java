/*
 * Sends a fixed 404 HTML page with server and date headers, and closes the connection afterwards.
 */
package app.http;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import app.httpserver.HttpHeaders;

public final class NotFoundResponse extends BaseResponse {

	public static final byte[] NOT_FOUND_BODY = "<HTML><TITLE>What You Talking About Willis?</TITLE><BODY><H1>404 Not Found</H1></BODY></HTML>".getBytes();

	public final ByteBuffer body = ByteBuffer.wrap(NOT_FOUND_BODY);

	@Override
	public final StringBuilder buildHeaders() {
		StringBuilder responseHeaders = new StringBuilder("HTTP/1.1 404 Not Found\r\n");
		HttpHeaders.appendServerHeader(responseHeaders);
		responseHeaders.append(HttpHeaders.dateHeader());
		responseHeaders.append("Content-Type: text/html; charset=\"utf-8\"\r\n");
		responseHeaders.append("Content-Length: " + NOT_FOUND_BODY.length + "\r\n");
		responseHeaders.append("Connection: Close\r\n");
		// Matches the "Connection: Close" header, so onFinish drops the socket.
		closeConnection = true;
		responseHeaders.append("\r\n");
		return responseHeaders;
	}

	@Override
	public final boolean writeBody(SelectionKey key, SocketChannel channel) throws IOException {
		channel.write(body);
		return !body.hasRemaining();
	}
}
