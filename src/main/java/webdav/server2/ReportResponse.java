/*
 * Answers a WebDAV REPORT by reading the XML in the request body and echoing back an empty
 * element, marked 200, for each property named inside a prop element. All of these go under one
 * response whose href is the request path. As with PROPFIND, buildHeaders builds the whole body
 * into buffer and returns the 207 headers, then writeBody drains buffer to the socket. Any failure
 * turns buffer into a 500 error response.
 */
package webdav.server2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import app.http.BaseResponse;
import app.http.ErrorResponse;

import app.httpserver.HttpHeaders;

public final class ReportResponse extends BaseResponse {
	public final String path;
	public final WebDavHandler handler;
	public ByteBuffer buffer;

	public ReportResponse(final String path, final WebDavHandler handler) {
		this.path = path;
		this.handler = handler;
	}

	@Override
	public final StringBuilder buildHeaders() {
		StringBuilder responseBuilder = new StringBuilder();

		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			// Parses the raw request body held in inBuffer; no charset is given, so the parser
			// detects the encoding itself.
			parser.setInput(new ByteArrayInputStream(this.inBuffer.array()), (String) null);
			XmlSerializer serializer = factory.newSerializer();
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			serializer.setOutput(response, "UTF-8");
			Stack<String> stack = new Stack<>();
			// Sentinel, so peek never runs on an empty stack before the first element is pushed.
			stack.push("Root");
			// Moves to the first event after the document start, normally the root element; its
			// namespace declarations are read next.
			int event = parser.next();

			int namespace = parser.getNamespaceCount(parser.getDepth());

			// Copies the root's prefix bindings so that echoed properties keep their prefixes in
			// the output.
			for (int i = 0; i < namespace; ++i) {
				String prefix = parser.getNamespacePrefix(i);
				String uri = parser.getNamespace(prefix);
				serializer.setPrefix(prefix, uri);
			}

			serializer.startDocument((String) null, null);
			serializer.startTag("DAV:", "multistatus");
			serializer.startTag("DAV:", "response");
			serializer.startTag("DAV:", "href");
			String requestPath = this.path;
			serializer.text((new URI("http", null, handler.address.getHostName(), handler.address.getPort(), requestPath, null, null)).toString());
			serializer.endTag("DAV:", "href");

			// Event numbers follow XmlPullParser: 1 is END_DOCUMENT, 2 is START_TAG, 3 is END_TAG;
			// text and other events are ignored.
			while (event != 1) {
				if (event == 2) {
					String name = parser.getName();
					String prev = stack.peek();
					// A child of prop is a requested property: for <D:prop><D:getetag/></D:prop>
					// this writes an empty getetag element with status 200.
					if (prev.equals("prop")) {
						name = parser.getName();
						// nextText leaves the parser on the property's end tag. That end tag is
						// never seen as event 3, so nothing is popped for the name that was never
						// pushed. A property with child elements makes nextText throw, which ends
						// in the 500 response.
						parser.nextText();
						String _namespace = parser.getNamespace();
						serializer.startTag("DAV:", "propstat");
						serializer.startTag("DAV:", "status");
						serializer.text("HTTP/1.1 200 OK");
						serializer.endTag("DAV:", "status");
						serializer.startTag("DAV:", "prop");
						serializer.startTag(_namespace, name);
						serializer.endTag(_namespace, name);
						serializer.endTag("DAV:", "prop");
						serializer.endTag("DAV:", "propstat");
					} else {
						stack.push(name);
					}
				} else if (event == 3) {
					// Balances the push made for every element that was not a property.
					stack.pop();
				}

				event = parser.next();
			}

			serializer.endTag("DAV:", "response");
			serializer.endTag("DAV:", "multistatus");
			serializer.endDocument();
			byte[] bytes = response.toByteArray();
			new String(bytes);
			this.buffer = ByteBuffer.wrap(bytes);
			responseBuilder.append("HTTP/1.1 207 Multi-Status\r\n");
			responseBuilder.append("Content-Type: text/xml");
			responseBuilder.append("\r\n");
			HttpHeaders.appendServerHeader(responseBuilder);
			responseBuilder.append(HttpHeaders.dateHeader());
			responseBuilder.append("Content-Length: " + this.buffer.remaining());
			responseBuilder.append("\r\n");
			responseBuilder.append("\r\n");
		} catch (Exception e) {
			this.buffer = ErrorResponse.buildErrorResponse("HTTP/1.1 500 Internal Server Error\r\n", e.toString());
		}

		return responseBuilder;
	}

	@Override
	public final boolean writeBody(SelectionKey key, SocketChannel ch) throws IOException {
		ch.write(this.buffer);
		return !this.buffer.hasRemaining();
	}
}
