/*
 * Answers a WebDAV PROPFIND with a 207 multistatus XML document for the target node, plus its
 * children when Depth is 1. buildHeaders does all the work at once: it serializes the XML into
 * memory, stores it in buffer, and returns the status line and headers with the matching
 * Content-Length. buildHeaders must therefore run before writeBody. writeBody only drains buffer
 * to the socket and can be called again until everything is sent. Any failure while building
 * replaces buffer with a 500 error response.
 */
package webdav.server2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import media.metadata.FileTypeDetector;

import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import app.http.BaseResponse;
import app.http.ErrorResponse;

import storage.file.FileNode;

import app.httpserver.HttpRequest;
import app.httpserver.HttpHeaders;

public final class PropfindResponse extends BaseResponse {
	public final FileNode target;
	public final String path;
	public final WebDavHandler handler;
	/**
	 * RFC 1123 style date for getlastmodified; Locale.US keeps day and month names in English.
	 * Epoch 0 prints as "Thu, 01 Jan 1970 00:00:00 GMT".
	 */
	public final SimpleDateFormat gmtFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
	/**
	 * Creation date with unpadded milliseconds: epoch 0 prints as "1970-01-01T00:00:00.0Z".
	 */
	public final SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'");
	public ByteBuffer buffer;

	public PropfindResponse(final FileNode target, final String path, final WebDavHandler handler) {
		this.target = target;
		this.path = path;
		this.handler = handler;
		// Both formats print GMT, which matches the literal GMT and Z in their patterns.
		TimeZone gmt = TimeZone.getTimeZone("GMT");
		gmtFormat.setTimeZone(gmt);
		isoFormat.setTimeZone(gmt);
	}

	@Override
	public final StringBuilder buildHeaders() {
		FileNode file = target;
		String filePath = path;

		StringBuilder responseBuilder = new StringBuilder();

		try {
			FileNode[] children = file.getChildren();
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
			pullParserFactory.setNamespaceAware(true);
			XmlSerializer serializer = pullParserFactory.newSerializer();
			serializer.setOutput(response, "UTF-8");
			serializer.setPrefix("D", "DAV:");
			serializer.startDocument(null, null);
			serializer.startTag("DAV:", "multistatus");

			String prefix = handler.prefix;
			// The handler's root gets no entry of its own: with prefix "/webdav", a request for
			// "/webdav/" lists only the children.
			if (!filePath.equals(prefix.charAt(prefix.length() - 1) != '/' ? prefix.concat("/") : prefix)) {
				this.writeEntry(serializer, file, filePath);
			}

			HttpRequest request = this.session.request;
			String depth = request.headerValue(request.headerIndex("Depth"));

			// Only the exact value "1" adds children; any other Depth value gives only the
			// target's own entry.
			if ("1".equals(depth)) {
				for (int i = 0; i < children.length; i++) {
					// Children that report isSkippedInListings are left out of the listing.
					if (children[i].isSkippedInListings()) continue;
					// filePath already ends in "/" for folders, so "/webdav/docs/" plus "a.txt"
					// gives "/webdav/docs/a.txt".
					this.writeEntry(serializer, children[i], filePath + children[i].getName());
				}
			}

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
			// Content-Length counts the encoded UTF-8 bytes, not characters.
			responseBuilder.append("Content-Length: " + this.buffer.remaining());
			responseBuilder.append("\r\n");
			responseBuilder.append("\r\n");
		} catch (Exception e) {
			// The header builder returned on failure is still empty, so writeBody sends only the
			// error bytes in buffer.
			this.buffer = ErrorResponse.buildErrorResponse("HTTP/1.1 500 Internal Server Error\r\n", e.toString());
		}

		return responseBuilder;
	}

	@Override
	public final boolean writeBody(SelectionKey key, SocketChannel ch) throws IOException {
		// One write may be partial on a non-blocking channel; the method returns false while bytes
		// remain, and the buffer's position carries over to the next call.
		ch.write(this.buffer);
		return !this.buffer.hasRemaining();
	}

	/**
	 * Writes one response element whose single propstat, marked 200, holds every property of the
	 * node.
	 */
	public final void writeEntry(XmlSerializer serializer, FileNode node, String path) throws IOException, URISyntaxException {
		serializer.startTag("DAV:", "response");
		serializer.startTag("DAV:", "href");
		InetSocketAddress address = this.handler.address;
		// The multi-argument URI constructor percent-encodes characters that are not legal in a
		// path, so a space becomes %20.
		serializer.text((new URI("http", null, address.getHostName(), address.getPort(), path, null, null)).toString());
		serializer.endTag("DAV:", "href");
		serializer.startTag("DAV:", "propstat");
		serializer.startTag("DAV:", "status");
		serializer.text("HTTP/1.1 200 OK");
		serializer.endTag("DAV:", "status");
		serializer.startTag("DAV:", "prop");
		boolean isDirectory = node.isDirectory();
		serializer.startTag("DAV:", "getcontenttype");
		// Folders get an empty content type; files get one derived from their name.
		if (!isDirectory) serializer.text(FileTypeDetector.getMimeType(node.getName()));

		serializer.endTag("DAV:", "getcontenttype");
		serializer.startTag("DAV:", "getlastmodified");
		serializer.text(this.gmtFormat.format(new Date(node.getLastModified())));
		serializer.endTag("DAV:", "getlastmodified");
		serializer.startTag("DAV:", "ishidden");
		serializer.text(node.isHidden() ? "1" : "0");
		serializer.endTag("DAV:", "ishidden");
		serializer.startTag("DAV:", "getetag");
		// The ETag is the id in hex followed by ":0", so id 255 gives "ff:0"; folders get an empty
		// ETag.
		if (!isDirectory) serializer.text(Long.toHexString(node.getId()) + ":" + "0");

		serializer.endTag("DAV:", "getetag");
		serializer.startTag("DAV:", "displayname");
		serializer.text(node.getName());
		serializer.endTag("DAV:", "displayname");
		serializer.startTag("DAV:", "getcontentlanguage");
		serializer.endTag("DAV:", "getcontentlanguage");
		serializer.startTag("DAV:", "getcontentlength");
		if (isDirectory) {
			serializer.text("0");
		} else {
			serializer.text(Long.toString(node.getLength()));
		}

		serializer.endTag("DAV:", "getcontentlength");
		serializer.startTag("DAV:", "iscollection");
		serializer.text(isDirectory ? "1" : "0");
		serializer.endTag("DAV:", "iscollection");
		serializer.startTag("DAV:", "creationdate");
		serializer.text(this.isoFormat.format(new Date(node.getCreationTime())));
		serializer.endTag("DAV:", "creationdate");
		serializer.startTag("DAV:", "resourcetype");
		// A collection child inside resourcetype marks a folder; for files resourcetype stays
		// empty.
		if (isDirectory) {
			serializer.startTag("DAV:", "collection");
			serializer.endTag("DAV:", "collection");
		}

		serializer.endTag("DAV:", "resourcetype");
		serializer.endTag("DAV:", "prop");
		serializer.endTag("DAV:", "propstat");
		serializer.endTag("DAV:", "response");
	}
}
