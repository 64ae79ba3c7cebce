package usb.standin;

import com.lorsalor.usb.UsbFs;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test stand-in for the native library libusbfs, which cannot be had: UsbFs's synchronous bulk
 * transfers go to the stand-in device of the connection whose file descriptor they name (see
 * ShadowBulkConnection). The arguments are read as SyncUsbDriver passes them:
 * (fd, endpoint address, buffer, offset, length, timeout).
 */
@Implements(UsbFs.class)
public class ShadowUsbFs {
	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected static int bulkTransfer(int fd, int pipe, byte[] buffer, int offset, int length, int timeout) {
		return ShadowBulkConnection.byFd(fd).bulkTransfer(pipe, buffer, offset, length);
	}

	@Implementation
	protected static int bulkTransferDirect(int fd, int pipe, ByteBuffer buffer, int position, int length, int timeout) {
		byte[] bytes = new byte[length];
		ByteBuffer window = buffer.duplicate();
		window.position(position);
		if ((pipe & 0x80) == 0) {
			window.get(bytes);
		}
		int n = ShadowBulkConnection.byFd(fd).bulkTransfer(pipe, bytes, 0, length);
		if ((pipe & 0x80) != 0 && n > 0) {
			window.put(bytes, 0, n);
		}
		return n;
	}
}
