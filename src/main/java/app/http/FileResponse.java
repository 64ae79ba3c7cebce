/*
 * Streams a file, or one byte range of it, over HTTP. buildHeaders parses a Range header, checks
 * the bounds against the file size and creates a TransferPump over the range [start, end). It also
 * adds DLNA, Cache-Control and CORS headers. writeBody pushes chunks through the pump on the
 * selector thread, but once a transfer has run past 60 seconds it hands the socket to a blocking
 * thread of its own. Both onError and onFinish close the file channel.
 */
package app.http;

import java.io.IOException;
import java.net.SocketException;
import java.nio.channels.FileChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import app.log.LogUtil;
import app.profile.ProfileUtils;
import filecopy.TransferListener;
import filecopy.TransferPump;
import media.metadata.FileTypeDetector;
import app.httpserver.HttpHeaders;
import app.httpserver.HttpRequest;
import storage.file.FileNode;

public final class FileResponse extends BaseResponse implements TransferListener {

	/**
	 * Arrays.binarySearch needs this array kept in sorted order; while it stays empty, no origin
	 * is allowed.
	 */
	public static String[] allowedOrigins = new String[0];

	public final String serverHeader = "Server: Lanbridge/1.0\r\n";
	public final String fileName;
	public FileChannel file;

	public TransferPump rangeSender;
	public long contentLength;
	/**
	 * Set when the headers are built; it is the start time for the 60-second hand-off and for
	 * logSpeed.
	 */
	public long lastActivity;

	public FileResponse(FileNode file) {
		fileName = file.getName();
		this.file = file.openReadChannel();
	}

	@Override
	public final void onError(SelectionKey key) {
		super.onError(key);
		if(rangeSender != null) {
			rangeSender.close();
		}
		try {
			file.close();
		} catch (IOException e) {
			Logger.getLogger("NioSocketServer").log(Level.WARNING,"FileChannelReponse(" + session.id + ").onError()", e);
		}
	}

	@Override
	public final void onFinish(SelectionKey key) {
		super.onFinish(key);
		try {
			file.close();
		} catch (IOException e) {
			Logger.getLogger("NioSocketServer").log(Level.WARNING,"FileChannelReponse(" + session.id + ").complete()", e);
		}
	}

	@Override
	public final StringBuilder buildHeaders() {
		HttpRequest request = this.session.request;
		int index = request.headerIndex("Range");
		String range = request.headerValue(index);
		lastActivity = System.currentTimeMillis();
		long start = 0;
		long end = -1;
		try {
			end = file.size();
		} catch (IOException ignore) {
		}
		// Without a Range header the whole file is sent, with start 0 and end equal to the size.
		contentLength = end;
		StringBuilder responseHeaders = null;
		if(range != null) {
			index = range.indexOf('=');
			// Non-byte range units fall through and get the full file with 200.
			String rangeType = range.substring(0, index);
			// Only byte ranges are supported
			if(rangeType.equalsIgnoreCase("bytes")) {
				range = range.substring(index + 1).trim();
				// split drops a trailing empty piece, so "500-" gives one part and the end
				// defaults to the last byte. Example on 1000 bytes: "100-199" gives start 100, end
				// 200, 100 bytes and "Content-Range: bytes 100-199/1000".
				String[] parts = range.split("-");
				// Calculate length to send
				boolean suffix = parts[0].trim().length() == 0;
				start = suffix ? 0 : Long.parseLong(parts[0]);
				if(!suffix && parts.length == 2 && parts[1].trim().length() > 0) {
					end = Long.parseLong(parts[1]);
				} else {
					end = -1;
					try {
						end = file.size();
					} catch (IOException ignore) {
					}
					--end;
				}
				// Example on 1000 bytes: "-300" gives end 999, then start is max(0, 1000-300) =
				// 700, so bytes 700 to 999 are sent.
				if(suffix && parts.length == 2) {
					// Suffix range: the last N bytes of the file
					start = Math.max(0, end + 1 - Long.parseLong(parts[1].trim()));
				}
				// From here on the end position is exclusive
				++end;
				responseHeaders = new StringBuilder("HTTP/1.1 206 Partial Content\r\n");
				contentLength = end - start;
				long totalLength = -1;
				try {
					totalLength = file.size();
				} catch (IOException ignore) {
				}
				responseHeaders.append("Content-Range: bytes ").append(start).append("-").append(end - 1).append("/").append(totalLength).append("\r\n");
			}
		}
		long fileLength = -1;
		try {
			fileLength = file.size();
		} catch (IOException ignore) {
		}
		// Example: "bytes=100-2000" on a 1000-byte file gives end 2001, which exceeds the size, so
		// the reply is 416 with no body.
		if(end > fileLength || start > end || start < 0) {
			responseHeaders = new StringBuilder("HTTP/1.1 416 Requested Range Not Satisfiable\r\n");
			responseHeaders.append("Content-Length: 0\r\n");
			sendBody = false;
		} else {
			if(this.sendBody) {
				TransferPump pump = null;
				try {
					// A pump that cannot be created leaves rangeSender null, which turns the reply
					// into a 500 with no body.
					pump = new TransferPump(file, start, end);
				} catch (IOException ex) {
				}
				rangeSender = pump;
				if(rangeSender == null) {
					responseHeaders = new StringBuilder("HTTP/1.1 500 Internal Server Error\r\n");
					sendBody = false;
				}
			}
			if(responseHeaders == null) {
				responseHeaders = new StringBuilder("HTTP/1.1 200 OK\r\n");
			}
			if(request.isConnectionClose()) {
				responseHeaders.append("Connection: Close\r\n");
				closeConnection = true;
			}
			responseHeaders.append("Content-Length: " + contentLength + "\r\n");
			responseHeaders.append("Content-Type: " + FileTypeDetector.getMimeType(fileName) + "\r\n");
			responseHeaders.append("Accept-Ranges: bytes\r\n");
			index = request.headerIndex("GetContentFeatures.DLNA.ORG");
			String value = request.headerValue(index);
			// Any GetContentFeatures request header gets a fixed DLNA content-features reply, and
			// only a Streaming transfer mode is echoed back.
			if(value != null) {
				responseHeaders.append("ContentFeatures.DLNA.ORG: DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000\r\n");
			}
			index = request.headerIndex("TransferMode.DLNA.ORG");
			value = request.headerValue(index);
			if(value != null && value.equalsIgnoreCase("Streaming")) {
				responseHeaders.append("TransferMode.DLNA.ORG: Streaming\r\n");
			}
		}
		responseHeaders.append(serverHeader);
		responseHeaders.append(HttpHeaders.dateHeader());
		index = request.headerIndex("Cache-Control");
		// Index 0 is the request line, so a positive index means the header was found; its raw
		// line is copied back.
		if(index > 0) {
			responseHeaders.append(request.lines[index] + "\r\n");
		}
		index = request.headerIndex("Origin");
		if(index > 0) {
			String origin = request.headerValue(index);
			if(Arrays.binarySearch(allowedOrigins, origin) >= 0) {
				responseHeaders.append("Access-Control-Allow-Origin: ");
				responseHeaders.append(origin);
				responseHeaders.append("\r\n");
			}
		}
		responseHeaders.append("\r\n");
		return responseHeaders;
	}

	@Override
	public final boolean writeBody(SelectionKey key, SocketChannel channel) throws IOException {
		boolean complete = true;
		// A non-null out marks a transfer already flagged for hand-off.
		if(rangeSender.out != null) {
			// Continue the transfer on a blocking thread of its own
			key.cancel();
			channel.configureBlocking(true);
			Thread thread = new Thread(rangeSender,
					  fileName + " ["
					  + (rangeSender.position + (rangeSender.buffer == null ? 0 : rangeSender.buffer.position())) + "-" + rangeSender.length + ")");
			thread.setPriority(Thread.MIN_PRIORITY + 3);
			thread.start();
		} else {
			try {
				System.currentTimeMillis();
				rangeSender.writeChunk(channel);
				// The transfer is done once the pump has no buffered data and its position has
				// reached its length.
				if(rangeSender.buffer == null && rangeSender.length == rangeSender.position) {
					return complete;
				} else if(System.currentTimeMillis() > lastActivity + 60000) {
					rangeSender.out = channel;
					rangeSender.owner = this;
				}
			} catch (IOException ex) {
				rangeSender.close();
				// Socket errors are normal client disconnects and are not logged; other errors are
				// logged with a message chosen by whether a hand-off was set.
				if(ex instanceof SocketException == false) {
					byte[] status = rangeSender.out != null
						  ? LogUtil.encodedPart1
						  : LogUtil.encodedPart11;
					LogUtil.appendRecord(Level.INFO, ProfileUtils.xorDecode(status), null, ex);
				}
				// Rethrown so handleRead's catch calls onError, which cancels the key and closes
				// the file.
				throw ex;
			}
		}
		return false;
	}

	public final void logSpeed() {
		float seconds = (System.currentTimeMillis() - lastActivity) / 1000f;
		// The rate is in thousands of bytes per second. Example: 5,000,000 bytes over 2 s gives
		// 2500.
		int kbps = (int)((contentLength / seconds) / 1000);
		Logger.getLogger("NioSocketServer").log(Level.FINE, "FileChannelReponse(" + this.session.id + ").processBody() finished " + kbps + " kbps " + fileName);
	}
}
