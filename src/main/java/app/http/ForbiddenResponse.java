/*
 * Sends a fixed 403 HTML page and marks the connection to be closed once the body is written.
 */
package app.http;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

public final class ForbiddenResponse extends BaseResponse {

	public static final byte[] FORBIDDEN_BODY = "<HTML><TITLE>Forbidden</TITLE><BODY><H1>403 Forbidden</H1></BODY></HTML>".getBytes();

	public final ByteBuffer body = ByteBuffer.wrap(FORBIDDEN_BODY);

	@Override
	public final StringBuilder buildHeaders() {
		StringBuilder responseHeaders = new StringBuilder("HTTP/1.1 403 Forbidden\r\n");
		responseHeaders.append("Content-Type: text/html; charset=\"utf-8\"\r\n");
		responseHeaders.append("Content-Length: " + FORBIDDEN_BODY.length + "\r\n");
		responseHeaders.append("Connection: Close\r\n\r\n");
		// This makes onFinish close the socket instead of keeping it alive.
		closeConnection = true;
		return responseHeaders;
	}

	@Override
	public final boolean writeBody(SelectionKey key, SocketChannel channel) throws IOException {
		channel.write(body);
		return !body.hasRemaining();
	}
}
