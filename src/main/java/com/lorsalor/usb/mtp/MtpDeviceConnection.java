/*
 * Talks to an MTP device over one claimed USB interface, using its bulk IN and bulk OUT endpoints,
 * and requires an interrupt endpoint to be present. Every operation follows the same sequence:
 * sendCommand writes a command container, then there is either an optional outgoing data phase
 * (transact) or an incoming one (readData), and readResponse then reads and checks the response
 * container. A single-permit semaphore serializes whole transactions, since the pre-built request
 * packets, the shared response buffer and the transaction counter are shared by all callers. open
 * claims the interface and runs openSession, which must succeed before deviceInfo can restrict
 * which operations are allowed.
 */
package com.lorsalor.usb.mtp;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import app.log.LogUtil;

import lombok.SneakyThrows;

import usb.transfer.UsbException;
import usb.transfer.UsbDriver;
import usb.transfer.UsbConnection;

import mtp.DeviceInfo;
import mtp.MtpContainer;
import mtp.MtpDataPacket;
import mtp.MtpException;
import mtp.MtpFileSystem;
import mtp.MtpObjectInfo;
import mtp.MtpPacket;
import mtp.MtpStorage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

public class MtpDeviceConnection extends UsbConnection {
	/**
	 * Starts at -1 so the first incrementAndGet in sendCommand produces transaction id 0, and each
	 * later command gets the next number.
	 */
	public final AtomicInteger transactionCounter = new AtomicInteger(-1);
	public final UsbInterface usbInterface;
	public final UsbEndpoint dataInEndpoint;
	public final UsbEndpoint commandOutEndpoint;
	/**
	 * Holds one permit and is not reentrant, so code that already holds it must call transact or
	 * readData directly and never a method that acquires it again.
	 */
	public final Semaphore deviceLock = new Semaphore(1);
	/**
	 * Maps each id returned by getObjects to its MtpFileSystem, so an id that appears again keeps
	 * its existing instance.
	 */
	public final HashMap objectCache = new HashMap();
	// Pre-built requests
	public final MtpPacket getObjectInfoRequest = new MtpPacket((short) 4104);
	public final MtpPacket getPartialObjectRequest = new MtpPacket((short) 4123);
	public final MtpPacket getPartialObject64Request = new MtpPacket((short) -27199);
	public final MtpPacket deleteObjectRequest = new MtpPacket((short) 4107);
	public final MtpPacket getObjectPropValueRequest = new MtpPacket((short) -26621);
	public final MtpPacket getObjectRequest;
	/**
	 * Sized to the IN endpoint's maximum packet size; readData reuses it for the first packet of
	 * every data phase, which is one reason to hold deviceLock.
	 */
	public final MtpContainer responseBuffer;
	public static short objectHandlesCode = 4100;
	public static final int sessionId;
	public static final TimeUnit timeoutUnit = TimeUnit.SECONDS;
	public DeviceInfo deviceInfo;
	public UsbDriver transport;

	static {
		sessionId = 1;
	}

	public MtpDeviceConnection(Context context, UsbDevice device, UsbInterface usbInterface) {
		super(context, device);

		ByteBuffer byteBuffer;
		byteBuffer = ByteBuffer.allocate(32);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer.putShort(4, (short) 1);
		byteBuffer.putShort(6, (short) -26619);
		byteBuffer.position(12);
		getObjectRequest = new MtpPacket((short) 4105);
		this.usbInterface = usbInterface;
		UsbEndpoint[] endpoints;
		UsbEndpoint interruptEndpoint;

		// Index 0 is bulk IN, index 1 is bulk OUT, and index 2 is interrupt, matching the order
		// findEndpoints returns.
		endpoints = findEndpoints(usbInterface);
		if (endpoints == null)
			throw new IllegalArgumentException("Endpoints not found for USB interface");
		dataInEndpoint = endpoints[0];
		commandOutEndpoint = endpoints[1];
		interruptEndpoint = endpoints[2];

		int maxPacketSize, outPacketSize, offset;
		maxPacketSize = dataInEndpoint.getMaxPacketSize();
		responseBuffer = new MtpContainer(maxPacketSize);
		outPacketSize = commandOutEndpoint.getMaxPacketSize();
		offset = 3 * 4 + 12;
		if (byteBuffer.position() < offset)
			byteBuffer.position(offset);
		byteBuffer.putInt((3 - 1) * 4 + 12, -1);
		offset = 5 * 4 + 12;
		if (byteBuffer.position() < offset)
			byteBuffer.position(offset);
		byteBuffer.putInt((5 - 1) * 4 + 12, 1);
	}

	@SneakyThrows
	public static void checkResponse(MtpPacket response, MtpPacket request) {
		int type;
		ByteBuffer byteBuffer = response.buffer;

		type = byteBuffer.getShort(4);
		if (type == 3) {
			if (response.getTransactionId() != request.getTransactionId()) {
				MtpException mtpException;

				mtpException = new MtpException((new StringBuilder()).append("TransactionId mismatch: ").append(response.getTransactionId()).append("!=").append(request.getTransactionId()).toString(), (short) -3, null);
				LogUtil.log(Level.WARNING, "MTP", mtpException.getMessage());
				throw mtpException;
			}
			if (byteBuffer.getShort(6) != 8193) {
				MtpException mtpException;

				mtpException = new MtpException("Operation failed", byteBuffer.getShort(6), null);
				LogUtil.log(Level.WARNING, "MTP", new String[]{mtpException.getMessage()});
				throw mtpException;
			} else {
				return;
			}
		}
		MtpException mtpException;

		mtpException = new MtpException((new StringBuilder()).append("Expected Response: ").append(byteBuffer.getShort(4)).toString(), (short) -2, null);
		LogUtil.log(Level.WARNING, "MTP", new String[]{
				mtpException.getMessage()
		});
		throw mtpException;
	}

	/**
	 * Uses Android endpoint type 2 for bulk and 3 for interrupt, and direction 128 for IN. If an
	 * interface has several endpoints of one kind, the last one scanned is kept, and null is
	 * returned unless all three kinds were found.
	 */
	public static UsbEndpoint[] findEndpoints(UsbInterface usbInterface) {
		UsbEndpoint interruptEndpoint;
		int i;
		UsbEndpoint outEndpoint;
		UsbEndpoint inEndpoint;

		interruptEndpoint = null;
		inEndpoint = null;
		outEndpoint = null;
		i = 0;
		while (i < usbInterface.getEndpointCount()) {
			UsbEndpoint endpoint;
			int type;

			endpoint = usbInterface.getEndpoint(i);
			type = endpoint.getType();
			if (type != 2) {
				if (type == 3)
					interruptEndpoint = endpoint;
			} else if (endpoint.getDirection() == 128)
				inEndpoint = endpoint;
			else
				outEndpoint = endpoint;

			i++;
		}

		if (inEndpoint == null || outEndpoint == null || interruptEndpoint == null) {
			return null;
		}
		return new UsbEndpoint[] {
				inEndpoint, outEndpoint, interruptEndpoint
		};
	}

	/**
	 * Matches either USB class 6, subclass 1, protocol 1, or a vendor-specific 255/255 interface
	 * whose name is exactly "MTP" or contains "PIMA". A vendor interface without a name never
	 * matches.
	 */
	public static boolean isMtpInterface(UsbInterface usbInterface) {
		boolean flag = false;

		if (usbInterface.getInterfaceClass() == 6 && usbInterface.getInterfaceSubclass() == 1 && usbInterface.getInterfaceProtocol() == 1) {
			flag = true;
		} else if (usbInterface.getInterfaceClass() == 255 && usbInterface.getInterfaceSubclass() == 255) {
			String s;

			s = usbInterface.getName();
			if (s != null) {
				flag = "MTP".equals(s) || s.contains("PIMA");
			}
		}

		return flag;
	}

	/**
	 * Builds a data-container header (type 2) that reuses the request's transaction id and
	 * operation code, so the device links the data phase to the command already sent. n must
	 * include the 12 header bytes. The position is left at 12 so the payload can be put right
	 * after the header.
	 */
	public static void writeContainerHeader(ByteBuffer byteBuffer, MtpPacket mtpPacket, int n) {
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer.putShort(4, (short) 2);
		byteBuffer.putInt(8, mtpPacket.getTransactionId());
		byteBuffer.putShort(6, mtpPacket.buffer.getShort(6));
		byteBuffer.putInt(0, n);
		byteBuffer.position(12);
	}


	@SneakyThrows
	public final void acquireDeviceLock() {
		try {
			if (deviceLock.tryAcquire(10, timeoutUnit)) return;
			throw new MtpException("Timeout Getting Device Lock", (short) -3, null);
		} catch (InterruptedException e) {
			throw new MtpException("Interrupted Getting Device Lock", (short) -4, null);
		}
	}

	@Override
	public final boolean open() {
		boolean ungranted;

		ungranted = false;
		if (super.open()) {
			boolean flag;

			flag = connection.claimInterface(usbInterface, ungranted);
			if (flag || (flag = connection.claimInterface(usbInterface, true)))
			{
				transport = UsbDriver.create(connection, "nativeSync", dataInEndpoint, commandOutEndpoint);
				try {
					openSession();
					return true;
				} catch (MtpException e) {
					LogUtil.appendRecord(Level.WARNING, "MTP", "Failed to open session", e);
					connection.close();
					return false;
				}
			}
			LogUtil.log(Level.WARNING, "Failed to claim MTP interface");
			connection.close();
		}
		return false;
	}

	/**
	 * Reuses the shared deleteObjectRequest, so parameter 1 is overwritten under the lock. The
	 * handle is set to -1 only after transact returns; if transact throws, the handle is left
	 * unchanged.
	 */
	public final void deleteObject(MtpObjectInfo mtpObjectInfo) {
		Semaphore semaphore;
		MtpPacket mtpPacket;

		semaphore = deviceLock;
		mtpPacket = deleteObjectRequest;
		acquireDeviceLock();
		try {
			mtpPacket.setParam(1, mtpObjectInfo.handle);
			transact(mtpPacket, null);
			mtpObjectInfo.handle = -1;
		} finally {
			semaphore.release();
		}
	}

	@SneakyThrows
	public final Collection getObjects(boolean fileSystemIsCaseSensitive) throws MtpException {
		if (isOpen()) {
			Semaphore semaphore;
			ByteBuffer byteBuffer;
			int i;
			ArrayList arraylist;

			semaphore = deviceLock;
			acquireDeviceLock();
			int[] handles;
			try {
				byteBuffer = readData(new MtpPacket(objectHandlesCode), null);
				// A position of 4 or less means no data came back beyond, at most, an element
				// count, and this is treated as an empty list.
				if (byteBuffer.position() > 4) {
					byteBuffer.flip();
					MtpDataPacket dataPacket = new MtpDataPacket(byteBuffer);
					// Element count followed by the elements
					int count = dataPacket.buffer.getInt();
					// The count must fit the remaining bytes at 4 each, so a corrupt count cannot
					// make the array larger than the data. For example, 12 remaining bytes allow a
					// count of at most 3.
					if (count < 0 || count > dataPacket.buffer.remaining() / 4) {
						throw new MtpException((new StringBuilder()).append("Invalid object handle count: ").append(count).toString(), (short) -2, null);
					}
					handles = new int[count];
					for (int j = 0; j < count; j++) {
						handles[j] = dataPacket.buffer.getInt();
					}
				} else {
					handles = new int[0];
				}
			} finally {
				// The lock is released before the loop because getStorageInfo acquires it again.
				// Holding it here would make that call wait 10 seconds and then fail.
				semaphore.release();
			}
			arraylist = new ArrayList(handles.length);
			i = 0;

			while (i < handles.length) {
				int id = handles[i];
				// Skip ids whose lower 16 bits are zero
				if ((0xffff & id) != 0) {
					MtpStorage mtpstorage = getStorageInfo(id);
					arraylist.add(Integer.valueOf(id));
					if (objectCache.get(Integer.valueOf(id)) == null) {
						objectCache.put(Integer.valueOf(id), new MtpFileSystem(this, mtpstorage, fileSystemIsCaseSensitive));
					}
				}
				i++;
			}

			// Removes cached entries whose ids the device no longer reported, while entries that
			// are kept stay the same instances.
			objectCache.keySet().retainAll(arraylist);
			return objectCache.values();
		}
		return null;
	}

	/**
	 * Sends operation 4101 with the id as parameter 1. The returned buffer's position marks the
	 * end of the data, so it is flipped before MtpStorage parses it.
	 */
	public final MtpStorage getStorageInfo(int storageId) throws MtpException {
		Semaphore semaphore;
		MtpPacket mtpPacket;
		ByteBuffer byteBuffer;

		semaphore = deviceLock;
		acquireDeviceLock();
		try {
			mtpPacket = new MtpPacket((short) 4101);
			mtpPacket.setParam(1, storageId);

			byteBuffer = readData(mtpPacket, null);
			byteBuffer.flip();

			return new MtpStorage(storageId, byteBuffer);
		} finally {
			semaphore.release();
		}
	}

	public final boolean isSupportedOperation(short operation) {
		// Before openSession has loaded deviceInfo, every operation is allowed, which lets the
		// session and device-info requests themselves through. binarySearch assumes
		// deviceInfo.operations is sorted in ascending order.
		return deviceInfo == null || Arrays.binarySearch(deviceInfo.operations, operation) >= 0;
	}

	/**
	 * Session id 1 is used every time. After the session is open, device info is read, and any
	 * parse failure becomes an MtpException with code -2.
	 */
	public final void openSession() throws MtpException {
		Semaphore semaphore = deviceLock;
		acquireDeviceLock();
		try {
			MtpPacket openSessionRequest = new MtpPacket((short) 4098);
			openSessionRequest.setParam(1, sessionId);
			try {
				// transact() throws MtpException without declaring it
				if (false) {
					throw (MtpException) null;
				}
				transact(openSessionRequest, null);
			} catch (MtpException e) {
				if (e.code == 8222) {
					// Ignore, there was already an open session
				} else {
					throw e;
				}
			}

			// Get Device Info
			MtpPacket deviceInfoRequest = new MtpPacket((short) 4097);
			ByteBuffer data = readData(deviceInfoRequest, null);
			data.flip();
			try {
				deviceInfo = new DeviceInfo(data);
			} catch (IllegalArgumentException e) {
				throw new MtpException("Invalid DeviceInfo", (short) -2, null);
			}
		} finally {
			semaphore.release();
		}
	}

	/**
	 * A single zero-length read is retried once. A valid response holds the 12-byte header plus up
	 * to five 4-byte parameters, so any received length outside 12 to 32 is rejected.
	 */
	public final MtpPacket readResponse(MtpPacket request) throws MtpException {
		MtpPacket response = new MtpPacket();
		int received = bulkTransfer(dataInEndpoint, response.buffer);
		if (received == 0) {
			// Empty Packet, Read again
			received = bulkTransfer(dataInEndpoint, response.buffer);
		}
		if (received < 12 || received > 32) {
			throw new MtpException("Internal Error", (short) -1, null);
		} else {
			checkResponse(response, request);
			return response;
		}
	}


	/**
	 * The storage id is read from offset 0 and the parent handle from offset 38 of the object-info
	 * dataset.
	 */
	public final MtpPacket sendObjectInfo(MtpObjectInfo objectInfo) {
		MtpPacket mtpPacket = new MtpPacket((short) 4108);
		int storageId = objectInfo.buffer.getInt(0);
		int parentHandle = objectInfo.buffer.getInt(38);
		int parentParam = storageId != 0 && parentHandle == 0 ? -1 : parentHandle;
		// Param 1: storage id
		mtpPacket.setParam(1, storageId);
		// Param 2: parent object handle, -1 for the storage root
		mtpPacket.setParam(2, parentParam);

		// The fixed part of the dataset is its first 52 bytes, followed by four strings. The
		// buffer is reallocated to exactly 52 plus each string's encoded size, copied, and the
		// strings are appended in dataset order. needsEncoding is cleared so a later call reuses
		// the encoded buffer.
		if (objectInfo.needsEncoding) {
			int fileNameEnd = 52 + MtpDataPacket.stringSize(objectInfo.fileName);
			int dateCreatedEnd = fileNameEnd + MtpDataPacket.stringSize(objectInfo.dateCreated);
			int dateModifiedEnd = dateCreatedEnd + MtpDataPacket.stringSize(objectInfo.dateModified);
			String keywords = objectInfo.keywords;
			int totalSize = dateModifiedEnd + MtpDataPacket.stringSize(keywords);
			ByteBuffer byteBuffer = ByteBuffer.allocate(totalSize);
			byteBuffer.order(objectInfo.buffer.order());
			objectInfo.buffer.limit(52);
			byteBuffer.put(objectInfo.buffer);
			objectInfo.buffer = byteBuffer;
			objectInfo.writeString(objectInfo.fileName);
			objectInfo.writeString(objectInfo.dateCreated);
			objectInfo.writeString(objectInfo.dateModified);
			objectInfo.writeString(keywords);
			objectInfo.needsEncoding = false;
			objectInfo.buffer.position(0);
		}

		// A duplicate is passed because transact drains the payload it is given, and this keeps
		// objectInfo.buffer's own position at 0.
		return transactLocked(mtpPacket, objectInfo.buffer.duplicate());
	}

	@SneakyThrows
	public final void sendCommand(MtpPacket mtpPacket) {
		if (isSupportedOperation(mtpPacket.buffer.getShort(6))) {
			int transactionId = transactionCounter.incrementAndGet();
			ByteBuffer byteBuffer = mtpPacket.buffer;
			byteBuffer.putInt(8, transactionId);
			byteBuffer.putInt(0, byteBuffer.position());
			ByteBuffer duplicate = byteBuffer.duplicate();
			duplicate.flip();
			bulkTransfer(commandOutEndpoint, duplicate);
		} else {
			throw new MtpException("Not Supported by Device", (short) 8197, null);
		}
	}

	@SneakyThrows
	public final MtpPacket transact(MtpPacket request, ByteBuffer payload) {
		sendCommand(request);
		if (payload != null) {
			int length = payload.remaining() + 12;
			ByteBuffer byteBuffer = UsbDriver.allocBuffer(length, transport.isAsync());
			writeContainerHeader(byteBuffer, request, length);
			byteBuffer.put(payload);
			byteBuffer.flip();
			try {
				int transferred = transport.bulkTransfer(byteBuffer, commandOutEndpoint, 3000);
				if (transferred != length) {
					throw new MtpException("Transfer Failed", (short) (transferred < 0 ? -1 : -5), null);
				}
			}
			catch (UsbException usbException) {
				throw new MtpException("USB Failure", (short) -100, usbException);
			}
		}

		return readResponse(request);
	}

	public final MtpPacket transactLocked(MtpPacket mtpPacket, ByteBuffer byteBuffer) {
		Semaphore semaphore;

		semaphore = deviceLock;
		acquireDeviceLock();
		try {
			return transact(mtpPacket, byteBuffer);
		} finally {
			semaphore.release();
		}
	}

	@SneakyThrows
	public final ByteBuffer readData(MtpPacket mtpPacket, ByteBuffer byteBuffer) {
		int received;
		sendCommand(mtpPacket);

		MtpContainer response = responseBuffer;
		ByteBuffer header = response.buffer;
		header.clear();
		UsbEndpoint usbEndpoint = dataInEndpoint;
		received = bulkTransfer(usbEndpoint, header);
		if (received >= 12) {
			// A 12-byte response container in place of data means the device skipped the data
			// phase. It is still checked, and an empty buffer is returned.
			if (header.getShort(4) == 3 && received == 12) {
				// Response container without a data phase
				header.flip();
				checkResponse(new MtpPacket(header), mtpPacket);
				return ByteBuffer.allocate(0);
			}
			if (header.getShort(4) != 2) {
				throw new MtpException((new StringBuilder()).append("Expected Data Type: ").append(header.getShort(4)).toString(), (short) -2, null);
			}
			if (response.getTransactionId() != mtpPacket.getTransactionId()) {
				throw new MtpException((new StringBuilder()).append("Bad TransactionId: ").append(response.getTransactionId()).append("!=").append(mtpPacket.getTransactionId()).toString(), (short) -2, null);
			}
		} else {
			throw new MtpException("Expected Data Container", (short) -2, null);
		}

		if (byteBuffer == null) {
			if (header.getInt(0) < 12) {
				throw new MtpException((new StringBuilder()).append("Invalid Container Length: ").append(header.getInt(0)).toString(), (short) -2, null);
			}
			UsbDriver usbTransport = transport;
			byteBuffer = UsbDriver.allocBuffer(header.getInt(0) - 12, usbTransport.isAsync());
		}
		ByteBuffer target = byteBuffer.duplicate();
		// Data in the first packet after the header is copied first. For example, a 1036-byte
		// container whose first packet is 512 bytes yields 500 bytes here, and the loop then reads
		// the remaining 524.
		if (received > 12) {
			header.flip();
			header.position(12);
			target.put(header);
		}
		// This loop can make progress because bulkTransfer accepts short reads on the IN endpoint
		// instead of throwing.
		while (target.hasRemaining()) {
			bulkTransfer(usbEndpoint, target);
		}

		// The response container is read after the data, so a failed operation still throws after
		// its data has been consumed.
		readResponse(mtpPacket);
		// target is a duplicate, so its position is copied back to report how many bytes were
		// filled.
		byteBuffer.position(target.position());
		return (byteBuffer);
	}

	/**
	 * A short transfer is an error only on the OUT endpoint (direction 0, code -5) or when the
	 * result is negative (code -1). On IN, a short count is returned so callers can read again.
	 * The timeout is 3000 milliseconds.
	 */
	public final int bulkTransfer(UsbEndpoint usbEndpoint, ByteBuffer byteBuffer) throws MtpException {
		int remaining = byteBuffer.remaining();
		try {
			int transferred = transport.bulkTransfer(byteBuffer, usbEndpoint, 3000);
			if (transferred != remaining) {
				if (transferred < 0) {
					throw new MtpException("Transfer Failed", (short) -1, null);
				} else if (usbEndpoint.getDirection() == 0) {
					throw new MtpException("Transfer Failed", (short) -5, null);
				}
			}
			return transferred;
		}
		catch (UsbException usbException) {
			throw new MtpException("USB Failure", (short) -100, usbException);
		}
	}
}
