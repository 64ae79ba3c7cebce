/*
 * IOException that carries two integer results of an asynchronous transfer, kept as fields and
 * shown in its message.
 */
package com.lorsalor.usb;

import java.io.IOException;

public class AsyncIoException extends IOException {

	public final int status;
	public final int code;

	public AsyncIoException(int status, int code) {
		super("AsyncIoException B:" + status + " C:" + code);

		this.status = status;
		this.code = code;
	}
}
