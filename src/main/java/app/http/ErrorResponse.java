/*
 * Builds fixed HTML error replies from a status line and a message, either as an NtfsRecordCursor
 * response or as one ready-to-send buffer.
 */
package app.http;

import java.nio.ByteBuffer;

import app.httpserver.HttpHeaders;

public final class ErrorResponse extends NtfsRecordCursor {

	public ErrorResponse(String status, String message) {
		// The status text and the generated HTML body go to the superclass, together with a true
		// flag.
		super(status, buildErrorBody(status, message), true);
	}

	/**
	 * The status must already end with CRLF, as in "HTTP/1.1 500 Internal Server Error\r\n".
	 */
	public static ByteBuffer buildErrorResponse(String status, String message) {
		byte[] errorBody = buildErrorBody(status, message);
		int size = errorBody.length;
		StringBuilder headers = new StringBuilder(status);
		HttpHeaders.appendServerHeader(headers);
		headers.append(HttpHeaders.dateHeader());
		headers.append("Content-Type: text/html; charset=\"utf-8\"\r\n");
		StringBuilder builder = headers.append("Content-Length");
		builder.append(": ").append(size);
		builder.append("\r\n").append("Connection: Close").append("\r\n\r\n");
		byte[] headerBytes = headers.toString().getBytes();
		ByteBuffer responseBuffer = ByteBuffer.allocate(headerBytes.length + errorBody.length);
		responseBuffer.put(headerBytes);
		responseBuffer.put(errorBody);
		// Flipping sets the limit to the bytes written and rewinds, so the buffer can be written
		// from its start.
		responseBuffer.flip();
		return responseBuffer;
	}

	public static byte[] buildErrorBody(String status, String message) {
		return ("<HTML><TITLE>" + status + "</TITLE><BODY><H1>" + message + "</H1></BODY></HTML>").getBytes();
	}
}
