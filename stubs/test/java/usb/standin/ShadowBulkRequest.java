package usb.standin;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test stand-in plumbing, not the app's code: a Robolectric shadow of UsbRequest for the
 * asynchronous USB driver. queue() runs the transfer on the connection's stand-in device at once
 * (moving the buffer's position by the bytes moved) and puts the request on the connection's list
 * of finished requests, which ShadowBulkConnection.requestWait hands back in order.
 * Use with @Config(shadows = {ShadowBulkConnection.class, ShadowBulkRequest.class}).
 */
@Implements(UsbRequest.class)
public class ShadowBulkRequest {
	@RealObject UsbRequest realRequest;
	ShadowBulkConnection connection;

	@Implementation
	protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
		this.connection = Shadow.extract(connection);
		ReflectionHelpers.setField(realRequest, "mEndpoint", endpoint);
		return true;
	}

	@Implementation
	protected boolean queue(ByteBuffer buffer) {
		UsbEndpoint endpoint = realRequest.getEndpoint();
		byte[] bytes = new byte[buffer.remaining()];
		boolean in = (endpoint.getAddress() & 0x80) != 0;
		if (!in) {
			buffer.duplicate().get(bytes);
		}
		int n = connection.handler().bulkTransfer(endpoint.getAddress(), bytes, 0, bytes.length);
		if (n > 0) {
			if (in) {
				buffer.put(bytes, 0, n);
			} else {
				buffer.position(buffer.position() + n);
			}
		}
		connection.finished.add(realRequest);
		return true;
	}

	@Implementation
	protected boolean queue(ByteBuffer buffer, int length) {
		return queue(buffer.limit(buffer.position() + length));
	}

	@Implementation
	protected boolean cancel() {
		return connection.finished.remove(realRequest);
	}

	@Implementation
	protected void close() {
	}
}
