package usb.standin;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.util.HashMap;
import java.util.concurrent.TimeoutException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Test stand-in plumbing, not the app's code: a Robolectric shadow of UsbDeviceConnection that
 * hands the bulk and control transfers of a device to a Handler (a stand-in device), and attach(),
 * which builds a UsbDevice with one interface and adds it to Robolectric's ShadowUsbManager.
 * Use with @Config(shadows = {ShadowBulkConnection.class, ShadowUsbFs.class}).
 */
@Implements(UsbDeviceConnection.class)
public class ShadowBulkConnection {
	/** A stand-in device. Endpoint addresses with bit 7 set are IN. */
	public interface Handler {
		int bulkTransfer(int endpointAddress, byte[] buffer, int offset, int length);

		default int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length) {
			return -1;
		}
	}

	static final HashMap<UsbDevice, Handler> handlers = new HashMap<>();
	static final HashMap<Integer, Handler> byFd = new HashMap<>();
	static int nextFd = 100;
	/** The application that the devices were attached to. */
	static Context application;

	@RealObject UsbDeviceConnection realConnection;
	int fd = -1;
	/** Requests done by ShadowBulkRequest, not yet handed back by requestWait. */
	final java.util.ArrayDeque<UsbRequest> finished = new java.util.ArrayDeque<>();

	/**
	 * A device named /dev/bus/usb/001/&lt;id&gt; with one configuration holding the interface.
	 */
	public static UsbDevice attach(Context context, int id, UsbInterface usbInterface, Handler handler) {
		// Robolectric runs the resetters of its own shadows only: a new test's application starts with no devices.
		if (context.getApplicationContext() != application) {
			reset();
			application = context.getApplicationContext();
		}
		UsbConfiguration configuration = new UsbConfiguration(1, "standin", 0x80, 50);
		configuration.setInterfaces(new UsbInterface[]{usbInterface});
		Class<?> serialReader = ReflectionHelpers.loadClass(UsbDevice.class.getClassLoader(), "android.hardware.usb.IUsbSerialReader");
		UsbDevice device = ReflectionHelpers.callConstructor(UsbDevice.class,
				ClassParameter.from(String.class, String.format("/dev/bus/usb/001/%03d", id)),
				ClassParameter.from(int.class, 0x1234), ClassParameter.from(int.class, id),
				ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
				ClassParameter.from(String.class, "Stand-in"), ClassParameter.from(String.class, "Stand-in device"),
				ClassParameter.from(String.class, "1.0"),
				ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[]{configuration}),
				new ClassParameter(serialReader, ReflectionHelpers.callConstructor(
						ReflectionHelpers.loadClass(UsbDevice.class.getClassLoader(), "android.hardware.usb.IUsbSerialReader$Default"))),
				ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
				ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
				ClassParameter.from(boolean.class, false));
		handlers.put(device, handler);
		ShadowUsbManager usbManager = Shadow.extract(context.getSystemService(UsbManager.class));
		usbManager.addOrUpdateUsbDevice(device, true);
		return device;
	}

	/** An interface with the given endpoints, e.g. new UsbEndpoint(0x81, 2, 512, 0) for bulk IN. */
	public static UsbInterface newInterface(int id, int interfaceClass, int subclass, int protocol, UsbEndpoint... endpoints) {
		UsbInterface usbInterface = new UsbInterface(id, 0, null, interfaceClass, subclass, protocol);
		usbInterface.setEndpoints(endpoints);
		return usbInterface;
	}

	static Handler byFd(int fd) {
		return byFd.get(fd);
	}

	Handler handler() {
		return handlers.get((UsbDevice) ReflectionHelpers.getField(realConnection, "mDevice"));
	}

	@Implementation
	protected int getFileDescriptor() {
		if (fd == -1) {
			fd = nextFd++;
			byFd.put(fd, handler());
		}
		return fd;
	}

	@Implementation
	protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
		return true;
	}

	@Implementation
	protected boolean releaseInterface(UsbInterface usbInterface) {
		return true;
	}

	@Implementation
	protected boolean setInterface(UsbInterface usbInterface) {
		return true;
	}

	@Implementation
	protected void close() {
	}

	@Implementation
	protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
		return handler().controlTransfer(requestType, request, value, index, buffer, 0, length);
	}

	@Implementation
	protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length, int timeout) {
		return handler().controlTransfer(requestType, request, value, index, buffer, offset, length);
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		return handler().bulkTransfer(endpoint.getAddress(), buffer, 0, length);
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
		return handler().bulkTransfer(endpoint.getAddress(), buffer, offset, length);
	}

	@Implementation
	protected UsbRequest requestWait() {
		return finished.poll();
	}

	@Implementation
	protected UsbRequest requestWait(long timeout) throws TimeoutException {
		UsbRequest request = finished.poll();
		if (request == null) {
			throw new TimeoutException();
		}
		return request;
	}

	@Resetter
	public static void reset() {
		handlers.clear();
		byFd.clear();
		// The app's open devices are keyed by device name: none is left over for the next test.
		usb.transfer.UsbConnection.openDevices.clear();
	}
}
