package app.httpserver;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public abstract class HttpHeaders {

	/**
	 * Formatter in GMT used to generate the Date header.
	 */
	public static final SimpleDateFormat DATE_FORMAT;

	static {
		DATE_FORMAT = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
		DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	/**
	 * Appends the Server header to buf
	 * @param buf buffer
	 */
	public static void appendServerHeader(StringBuilder buf) {
		buf.append("Server").append(": ")
		.append("SampleServer/1.0").append("\r\n");
	}

	/**
	 * Returns Date header for current time
	 * @return Date header text for current time.
	 */
	public static String dateHeader() {
		StringBuilder b = new StringBuilder("Date: ");
		Date d = new Date();
		DateFormat format = DATE_FORMAT;
		String f;
		synchronized(format) {
			f = format.format(d);
		}
    	// Drop a trailing numeric zone offset
    	boolean hasOffset = f.endsWith("+00:00");
    	b.append(hasOffset ? f.substring(0, f.length() - 6) : f).append("\r\n");
    	return b.toString();
	}

}
