/*
 * Serves an HTML index of one folder. The whole page is rendered inside buildHeaders so that
 * Content-Length can be set from its byte count, and writeBody then drains that buffer. Folders
 * come before the parent link only in the sort order FileComparator gives. Any failure while
 * building turns the reply into a 500 that closes the connection.
 */
package app.http;

import app.util2.AppUtils;
import media.metadata.FileTypeDetector;
import sorting.FileComparator;
import storage.file.FileNode;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

public final class DirectoryListingResponse extends BaseResponse {

	/**
	 * Maps the MIME major type to the three-letter code shown as image alt text.
	 */
	public static final HashMap mediaTypeCodes = new HashMap();

	static {
		mediaTypeCodes.put("video", "VID");
		mediaTypeCodes.put("audio", "SND");
		mediaTypeCodes.put("image", "IMG");
		mediaTypeCodes.put("text", "TXT");
	}

	public final FileNode folder;
	public final String path;
	public final String parentPath;
	public ByteBuffer body;
	public final SimpleDateFormat dateFormat = new SimpleDateFormat("d-MMM-yyyy HH:mm");

	public DirectoryListingResponse(FileNode folder, String path) {
		this.folder = folder;
		// Example: "/webdav/music/rock" gives parent "/webdav/music"; the "/webdav" root gets no
		// parent link.
		if(path.equals("/webdav")) {
			parentPath = null;
		} else {
			parentPath = path.substring(0, path.lastIndexOf('/'));
		}
		this.path = path;
	}

	@Override
	public final StringBuilder buildHeaders() {
		String path = this.path;
		StringBuilder responseHeaders = new StringBuilder();
		try {
			StringBuilder page;
			String link;
			// Children are sorted with FileComparator in mode 5 before any row is written.
			FileNode files[] = folder.getChildren();
			Arrays.sort(files, new FileComparator(5));
			responseHeaders.append("HTTP/1.1 200 OK\r\n");
			responseHeaders.append("Content-Type: text/html; charset=\"utf-8\"\r\n");
			page = new StringBuilder("<html><head>");
			page.append("<title>").append("Index of ").append(escapeHtml(path)).append("</title>").append("</head><body>");
			page.append("<h1>").append("Index of ").append(escapeHtml(path)).append("</h1>\n");
			page.append("<table><tr><th></th><th>Name</th><th>Last modified</th><th>Size</th><th>Description</th></tr>\n");
			page.append("<tr><th colspan='5'><hr></th></tr>\n");
			if(parentPath != null) {
				page.append("<tr><td valign='top'><img alt='[DIR]'></td>");
				try {
					// The multi-argument URI constructor percent-encodes characters that are
					// illegal in a path; if it fails, link is null and the href text reads "null".
					link = new URI(null, null, parentPath, null).toString();
				} catch (URISyntaxException e) {
					link = null;
				}
				page.append("<td><a href='").append(escapeHtml(link)).append("'>");
				page.append("Parent Directory").append("</a></td>");
				page.append("<td>&nbsp;</td><td align='right'> - </td><td>&nbsp;</td></tr>\n");
			}
			int length = files.length;
			String name;
			for(int i = 0; i < length; ++i) {
				FileNode file = files[i];
				if(file.isDirectory()) {
					String href = "/" + file.getName();
					// At the separator root, "/" plus the name is used alone, which avoids a
					// doubled slash; elsewhere the current path is prefixed.
					if(!path.equals(FileNode.SEPARATOR)) {
						href = path + href;
					}
					name = file.getName();
					page.append("<tr><td valign='top'><img alt='[DIR]'></td>");
					try {
						link = new URI(null, null, href, null).toString();
					} catch (URISyntaxException e) {
						link = null;
					}
					page.append("<td><a href='").append(escapeHtml(link)).append("'>");
					page.append(escapeHtml(name)).append("</a></td>");
					page.append("<td>&nbsp;</td><td align='right'> - </td><td>&nbsp;</td></tr>\n");
				} else if(!file.isSkippedInListings()) {
					page.append("<tr><td valign='top'><img alt='[");
					String contentType[] = FileTypeDetector.getMimeType(file.getName()).split("/");
					String code = (String)mediaTypeCodes.get(contentType[0]);
					// Types outside the map, such as application, show three spaces.
					if(code == null) {
						code = "   ";
					}
					page.append(code);
					page.append("]'></td>");
					page.append("<td><a href='");
					String href = "/" + file.getName();
					if(!path.equals(FileNode.SEPARATOR)) {
						href = path + href;
					}
					try {
						link = new URI(null, null, href, null).toString();
					} catch (URISyntaxException e) {
						link = null;
					}
					page.append(escapeHtml(link)).append("'>");
					page.append(escapeHtml(file.getName())).append("</a></td>");
					DateFormat format = dateFormat;
					page.append("<td align='right'>").append(format.format(new Date(file.getLastModified()))).append("</td><td align='right'>");
					page.append(AppUtils.formatFileSize(file.getLength())).append("</td>\n");
				}
			}
			page.append("<tr><th colspan='5'><hr></th></tr>\n");
			page.append("</table>");
			page.append("</body></html>");
			// The body bytes are fixed here so that body.remaining() below gives the exact
			// Content-Length.
			body = ByteBuffer.wrap(page.toString().getBytes());
		} catch (Exception ex) {
			// The error body carries the exception text, and closeConnection makes onFinish drop
			// the socket.
			responseHeaders.append("HTTP/1.1 500 Internal Server Error\r\n" + "Content-Type: text/html; charset=\"utf-8\"\r\n" + "Connection: Close\r\n");
			closeConnection = true;
			body = ByteBuffer.wrap(("<HTML><BODY>" + ex.toString() + "</BODY></HTML>").getBytes());
		}
		responseHeaders.append("Content-Length: " + body.remaining());
		// A Content-Length line followed by a blank line closes the header block.
		return responseHeaders.append("\r\n\r\n");
	}

	/**
	 * Escapes the five HTML-significant characters so names and paths are safe in text and quoted
	 * attributes; for example, "a<b" becomes "a&lt;b", and null stays null.
	 */
	private static String escapeHtml(String s) {
		if(s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for(int i = 0; i < s.length(); ++i) {
			char c = s.charAt(i);
			switch(c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '\'': sb.append("&#39;"); break;
				case '"': sb.append("&quot;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	@Override
	public final boolean writeBody(SelectionKey key, SocketChannel channel) throws IOException {
		channel.write(body);
		return !body.hasRemaining();
	}
}
