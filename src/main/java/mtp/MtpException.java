package mtp;

import java.io.IOException;

/**
 * An MTP failure: code is the device's response code, or a negative local one (-1 transfer,
 * -2 protocol, -3 timeout or transaction mismatch, -4 interrupted, -5 short write, -100 USB).
 */
public class MtpException extends IOException {
	public final short code;

	public MtpException(final String message, final short code, final Throwable cause) {
		super(message, cause);
		this.code = code;
	}
}
