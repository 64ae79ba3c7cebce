/*
 * Drives one HTTP response on a non-blocking channel as a small state machine. start binds the
 * response to a session and key, decides whether a body will be sent and reads any request body
 * into inBuffer. prepareResponse then asks the subclass for headers and switches the key to write
 * interest. handleRead advances through the states on each readiness event: it writes the headers,
 * then the subclass's writeBody chunks, and finally recycles the session or cancels the key on
 * error. resolveFile maps a decoded request name to a file near a given node.
 */
package app.http;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.logging.Level;

import app.log.LogUtil;
import media.metadata.FileTypeDetector;
import app.httpserver.ChannelHandler;
import app.httpserver.HttpRequest;
import app.httpserver.IdRegistry;
import app.httpserver.SelectorManager;
import app.httpserver.Session;
import storage.file.FileLookup;
import storage.file.FileNode;

public abstract class BaseResponse implements ChannelHandler {

	public Session session;
	public boolean closeConnection;
	public ByteBuffer inBuffer;
	public ByteBuffer outBuffer;
	// 1 reading the request body, 2 sending headers, 3 sending the body, 4 done
	public int state = 1;
	public boolean sendBody = true;

	@Override
	public final void handleRead(SelectionKey key) {
		SocketChannel channel = (SocketChannel)key.channel();
		try {
			if(state == 1) {
				// A negative count means the peer closed the stream before the full body arrived.
				if(channel.read(inBuffer) < 0) {
					onError(key);
					return;
				}
				if(inBuffer.hasRemaining()) {
					return;
				}
				prepareResponse(key);
				// interestOps was just switched to write, so unless the key is already writable
				// the headers wait for the next event.
				if(!key.isWritable())
					return;
			}
			// The checks fall through, so one call can move from headers to body to finish when
			// the channel keeps accepting data.
			if(state == 2) {
				channel.write(outBuffer);
				if(!outBuffer.hasRemaining()) {
					outBuffer = null;
					if(sendBody) {
						state = 3;
					} else {
						state = 4;
					}
				}
			}
			if(state == 3) {
				if(writeBody(key, channel)) {
					state = 4;
				}
			}
			if(state == 4) {
				onFinish(key);
			}
		} catch (IOException ex) {
			onError(key);
		}
	}

	/**
	 * Returns parent whenever the name matches it, does not begin with its base name, fails to
	 * resolve with an IOException, or cannot be decoded; FileNotFoundException is thrown only when
	 * lookup in the parent's folder finds nothing.
	 */
	public static FileNode resolveFile(FileNode parent, String relativePath) throws FileNotFoundException {
		try {
			relativePath = URLDecoder.decode(relativePath, "UTF-8");
			// The root itself is returned when the name equals it or does not share its base name
			String rootName = parent.getName();
			if(rootName.equals(relativePath)
			|| !rootName.startsWith(FileTypeDetector.getBaseName(relativePath))) {
				return parent;
			}
			FileNode folder = parent.getParent();
			FileNode node;
			try {
				node = FileLookup.resolve(folder, new String[]{relativePath});
			} catch (IOException e) {
				LogUtil.appendRecord(Level.WARNING, "Failed Resolving Request Name", null, e);
				return parent;
			}
			if(node != null) {
				return node;
			}
			throw new FileNotFoundException(relativePath);
		} catch (UnsupportedEncodingException e) {
			// Should never happen
			LogUtil.appendRecord(Level.WARNING, "Problem decoding request file name: " + relativePath, null, e);
		}
		return parent;
	}

	@Override
	public final int getId() {
		return session.id;
	}

	public void onError(SelectionKey key) {
		SelectorManager.cancelKey(key);
	}

	public void onFinish(SelectionKey key) {
		session.recycle(key, closeConnection);
	}

	public abstract boolean writeBody(SelectionKey key, SocketChannel channel) throws IOException;

	public abstract StringBuilder buildHeaders();

	public final void start(SelectionKey key, Session session) {
		IdRegistry.names.put(session.id, session.request.lines[0]);
		this.session = session;
		key.attach(this);
		HttpRequest request = this.session.request;
		int requestStart = request.lines[0].indexOf(' ');
		String method = requestStart < 0 ? request.lines[0] : request.lines[0].substring(0, requestStart);
		// HEAD and OPTIONS get headers only; a request line without a space is taken whole as the
		// method.
		sendBody = !"HEAD".equals(method) && !"OPTIONS".equals(method);
		request = session.request;
		int index = request.headerIndex("Content-Length");
		int contentLength;
		String value = request.headerValue(index);
		if(value == null) {
			contentLength = -1;
		} else {
			value = value.trim();
			contentLength = Integer.parseInt(value);
		}
		// A missing header gives -1, and zero or negative lengths skip body reading. Example:
		// Content-Length 10 with 4 bytes already buffered leaves 6 to read, so the state stays 1.
		if(contentLength > 0) {
			try {
				inBuffer = ByteBuffer.allocate(contentLength);
			} catch (OutOfMemoryError e) {
				// A body too large to hold drops this connection only
				onError(key);
				return;
			}
			// Copies body bytes that the session already read along with the headers.
			session.copyTo(inBuffer);
			if(!inBuffer.hasRemaining()) {
				prepareResponse(key);
			}
		} else {
			prepareResponse(key);
		}
		// Reads more of the body right away when the channel already has data.
		if(state == 1 && key.isReadable()) {
			handleRead(key);
		}
	}

	public final void prepareResponse(SelectionKey key) {
		// Subclasses may build their body inside buildHeaders, so Content-Length is known before
		// anything is written.
		outBuffer = ByteBuffer.wrap(buildHeaders().toString().getBytes());
		state = 2;
		key.interestOps(SelectionKey.OP_WRITE);
	}
}
