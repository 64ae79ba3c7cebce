package app.httpserver;

import java.net.URI;
import java.net.URISyntaxException;

public final class HttpRequest {

    public String[] lines;

    /**
     * Reduces future calls to toLowerCase
     */
    public String[] lowerCaseNames;

    /**
     * Splits the request header into lines and header names.
     * @param header Request header text
     */
    public HttpRequest(String header) {
        lines = header.split("\r\n");
        lowerCaseNames = new String[lines.length];
        for (int i = 1; i < lines.length; i++) {
        	String s = lines[i];
        	int end = s.indexOf(':');
        	if (end < 0) {
        		end = s.length();
        	}
			lowerCaseNames[i] = s.substring(0, end).toLowerCase();
		}
    }

    /**
     * Index of a header line with the header name.
     * @param name Header name. Case insensitive.
     * @return If found >0. Otherwise -1.
     */
    public int headerIndex(String name) {
    	name = name.toLowerCase();
    	for (int i = 1; i < lowerCaseNames.length; i++) {
			if (lowerCaseNames[i].equals(name)) {
				return i;
			}
		}
    	return -1;
    }

    /**
     * Returns everything after the first colon. ": " prefix immediately
     * following colon is removed.
     * @return Value of the field at headerIndex
     */
    public String headerValue(int headerIndex) {
    	if (headerIndex > 0) {
    		String s = lines[headerIndex];
	    	int start = s.indexOf(':');
	    	if (start > 0) {
	    		int pos = start + 1;
	    		// HTTP header fields can contain colons!
	    		if (pos < s.length()) {
		    		if (s.charAt(pos) == ' ') {
		    			start++;
		    		}
	    		}
	    		return lines[headerIndex].substring(start + 1);
	    	}
    	}
    	return null;
    }

    /**
     * @return URI of the request path, or null if it is invalid
     */
    public URI uri() {
		try {
			return new URI(path());
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return null;
		}
	}

    /**
     * @return Request target of the request line with spaces encoded
     */
    public String path() {
		String s = lines[0];
		int end = s.lastIndexOf(' ');
		int begin = s.indexOf(' ') + 1;
		String path0 = s.substring(begin, end);
		// Encode unescaped spaces
		if (path0.indexOf(' ') >= 0) {
			path0 = path0.replace(" ", "%20");
		}
		return path0;
	}

	/**
	 * @return true if the connection is to be closed after this request
	 */
	public boolean isConnectionClose() {
		String connection = headerValue(headerIndex("Connection"));
    	if (connection == null
    			|| !"Close".equalsIgnoreCase(connection)) {
    		// Check the protocol version
    		String serverProtocol = lines[0].substring(lines[0].lastIndexOf("HTTP/"));
    		if (!serverProtocol.equals("HTTP/1.0")) {
    			return false;
    		}
    	}
    	return true;
	}

	public String asText() {
		StringBuilder b = new StringBuilder();
		for (String s : lines) {
			b.append(s).append('\n');
		}
		return b.toString();
	}

	@Override
	public String toString() {
		return asText();
	}

}
