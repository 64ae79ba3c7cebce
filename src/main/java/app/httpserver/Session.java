package app.httpserver;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.nio.charset.CharacterCodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

import app.http.ErrorResponse;
import webdav.server.RequestHandler;

/**
 * Accumulate bytes from a Socket until the HTTP Request header is complete,
 * and handle the request.
 *
 */
public final class Session implements ChannelHandler {

	public final SocketServer server;
	/* 640 byte buffer, enlarged when a request header does not fit
	 */
	public ByteBuffer readBuffer = ByteBuffer.allocate(640);
	public HttpRequest request;
	public final int id;


	/**
	 * Create request to collect and handle a Socket request.
	 * @param server SocketServer which accepted the connection
	 */
	public Session(SocketServer server) {
		this.server = server;
		id = IdRegistry.allocate("HttpRequest");
	}


	/**
	 * Reads data from java.nio.channels.SocketChannel into an
	 * internal ByteBuffer until the HTTP header terminator is
	 * found. When the header is complete, attempts to
	 * return the corresponding HTTP Response content.
	 * @param key The key being processed
	 */
	@Override
	public void handleRead(SelectionKey key) {
        SocketChannel socketChannel = (SocketChannel) key.channel();
		try {
			int readCount = socketChannel.read(readBuffer);
	        // SocketChannel is dead
	        if (readCount < 0) {
	        	SelectorManager.cancelKey(key);
	        	return;
	        }

	        while (readCount > 0 || !readBuffer.hasRemaining()) {
	        	byte[] array = readBuffer.array();
	        	for (int i = 0; i <= readBuffer.position() - 4; i++) {
					if (array[i] == '\r' && array[i + 1] == '\n'
						&& array[i + 2] == '\r' && array[i + 3] == '\n') {
						handleRequest(key, i + 4);
						return;
					}
				}
	        	//  No HTTP header terminator yet...

				// Header is larger than readBuffer: enlarge it
				if (!readBuffer.hasRemaining()) {
					ByteBuffer old = readBuffer;
					Logger.getLogger("NioSocketServer")
					.log(Level.INFO, " ByteBuffer too small: " + old.capacity());
					old.flip();
					readBuffer = ByteBuffer.allocate(old.capacity() + 128);
					readBuffer.put(old);
				}
				readCount = socketChannel.read(readBuffer);
	        }
	        if (readCount == -1) {
	        	SelectorManager.cancelKey(key);
	        }
		} catch (IOException e) {
			SelectorManager.cancelKey(key);
		}
	}

	@Override
	public int getId() {
		return id;
	}

	/**
	 * Releases the current request. Re-attaches this Session to the key
	 * when the connection is kept alive.
	 * @param key Key
	 * @param close true to close the connection
	 */
	public void recycle(SelectionKey key, boolean close) {
		if (!close && !request.isConnectionClose() && readBuffer.position() != 0) {
			// Additional data was sent after headers
			handleRead(key);
		} else if (!close && !request.isConnectionClose()) {
            // Set the Read operation on this selector and set the Session as an attachment
			IdRegistry.names.put(id, "HttpRequest-keepAlive");
            request = null;
            key.attach(this);
            key.interestOps(SelectionKey.OP_READ);
		} else {	
			SelectorManager.cancelKey(key);
		}
	}

	public void handleRequest(SelectionKey key, int end0) {
		int end1 = readBuffer.position();
		try {
			// Read entire header, excluding the terminator
			readBuffer.limit(end0 - 4);
			int start = 0;
			// Skip leading empty lines
			while (readBuffer.limit() > start + 2
					&& readBuffer.get(start) == '\r'
					&& readBuffer.get(start + 1) == '\n') {
				start += 2;
			}
			readBuffer.position(start);
			CharSequence h = SocketServer.decoder.decode(readBuffer);
			// 1. Prepare buffer for next header
			if (end1 == end0) {
				// Previous header end was last byte of the buffer.
				readBuffer.clear(); // limit to end of array. Set position to 0. 
				readBuffer.limit(0);
			} else {
				// Mark end of next header within buffer
				readBuffer.limit(end1); // one or more headers in this buffer
				readBuffer.position(end0);
			}
			// 2. Parse the request header
			request = new HttpRequest(h.toString());
		} catch (CharacterCodingException e) {
			e.printStackTrace();
			SelectorManager.cancelKey(key);
			return;
		}
		// Look for a handler of the request method
		int start = request.lines[0].indexOf(' ');
		String method = start < 0 ? request.lines[0] : request.lines[0].substring(0, start);
		RequestHandler handler = server.handlers.get(method);
		if (handler == null) {
			new ErrorResponse("HTTP/1.1 501 Not Implemented\r\n", method).start(key, this);
		} else {
			handler.handle(key, this);
		}
		readBuffer.compact();
	}

	public void copyTo(ByteBuffer dest) {
		int bufferLimit0 = 0;
		if (readBuffer.remaining()  > dest.capacity()) {
			// Clamp readBuffer limit to dest buffer capacity so that dest.put only gets
			// as much as it can take
			bufferLimit0 = readBuffer.limit();
			int position = readBuffer.position();
			readBuffer.limit(position + dest.capacity());
		}
		// Header Read Loop may have read partial or full body
		dest.put(readBuffer);
		if (bufferLimit0 != 0) {
			readBuffer.limit(bufferLimit0);
		}
	}
}
