package app.http;

import java.util.List;

/**
 * Answers OPTIONS with the request methods the server handles.
 */
public final class ListResponse extends NtfsRecordCursor {

	public ListResponse(List<String> methods) {
		super("HTTP/1.1 200 OK\r\n", new byte[0], false);
		extraHeaders = "Allow: " + String.join(", ", methods) + "\r\nDAV: 1\r\n";
	}
}
