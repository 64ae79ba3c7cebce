/*
 * Base for a USB mass storage transport on one interface, where subclasses supply the transfer,
 * status and error hooks and this class builds SCSI probing on them. probeLogicalUnit sends an
 * inquiry, builds a LogicalUnitInfo by reflection and, for units of type 0 or 14, runs test unit
 * ready and read capacity. It then runs mode sense on subclass 6 interfaces. close works only
 * once: it notifies listeners, releases the interface and removes it from the device cache.
 */
package com.lorsalor.usb.mass;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import app.log.LogUtil;

import buffers.SourceListener;

import usb.transfer.UsbException;

import errors.LunException;

import scsi.CommandException;
import scsi.CommandFailedException;
import scsi.ModeSenseCommand;
import scsi.Phase;
import scsi.ReadCapacity10Command;
import scsi.ReadCapacity10Result;
import scsi.ReadCapacity16Command;
import scsi.ReadCapacity16Result;
import scsi.ScsiCommand;
import scsi.TestUnitReadyCommand;
import scsi.UsbStorageDevice;

import java.io.Closeable;
import java.nio.ByteBuffer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

/**
 * USB Mass Storage device connection handler.
 */
public abstract class MassStorageInterface implements SourceListener, Closeable {

	public final UsbDeviceConnection connection;
	public final UsbInterface usbInterface;
	/**
	 * Its deviceCache is keyed by interface id, and close removes this interface's entry.
	 */
	public final UsbStorageDevice registry;
	public UsbEndpoint inEndpoint;
	public UsbEndpoint outEndpoint;
	public boolean closed;
	/**
	 * Copy-on-write list, so close can iterate it while listeners are added or removed elsewhere.
	 */
	public final CopyOnWriteArrayList<SourceListener> listeners = new CopyOnWriteArrayList<>();
	public byte currentLun = -1;

	/**
	 * Instantiated through a (byte, InquiryCommand.Result) constructor, so any class placed here
	 * needs that exact constructor.
	 */
	private static Class<? extends LogicalUnitInfo> logicalUnitClass = LogicalUnitInfo.class;

	public static final byte[] signature = {0x18, (byte) 0xCB, 0x2D, (byte) 0x8A,
			0x19, (byte) 0xFF, 0x1B};

	/**
	 * Passed to transfer for commands with no data, such as test unit ready.
	 */
	public static final ByteBuffer[] emptyBuffers = new ByteBuffer[0];

	public MassStorageInterface(UsbStorageDevice registry, UsbInterface usbInterface,
								UsbDeviceConnection connection) {
		this.registry = registry;
		this.usbInterface = usbInterface;
		this.connection = connection;
	}

	public abstract int getTransportProtocol();

	@Override
	public final void close() {
		// The early return stops a second call from notifying listeners or releasing the interface
		// again.
		if (!isOpen()) {
			return;
		}
		// Notify listeners before closing
		closed = true;
		for (final SourceListener listener : listeners) {
			listener.onChanged();
		}

		// Release interface after notifying
		releaseInterface();
		final int interfaceId = usbInterface.getId();
		registry.deviceCache.remove(Integer.valueOf(interfaceId));
	}

	public abstract boolean usesDirectBuffers();

	public final ByteBuffer allocateBuffer(int capacity) {
		return usesDirectBuffers() ?
				ByteBuffer.allocateDirect(capacity) : ByteBuffer.allocate(capacity);
	}

	@Override
	public final void onChanged() {
		close();
	}

	public abstract void transfer(ScsiCommand command,
								ByteBuffer[] arrayBuffers, int status) throws java.io.IOException;

	public final void sendCommand(ScsiCommand command, ByteBuffer data) throws java.io.IOException {
		data.mark();
		// Data commands always go through this method with 3, while the no-data test unit ready
		// call in probeLogicalUnit passes 1.
		transfer(command, new ByteBuffer[]{data}, 3);
	}

	public boolean isOpen() {
		return !closed;
	}

	public abstract byte readStatus() throws UsbException, LunException;

	public abstract int getInterfaceIndex();

	/**
	 * Reads the interface's current alternate setting (GET_INTERFACE).
	 *
	 * @return the byte read, or the negative transfer result on failure
	 */
	public final int readAlternateSetting() {
		final byte[] buffer = new byte[1];
		// Request type 129 (0x81) is a standard device-to-host request to an interface, and
		// request 10 is GET_INTERFACE; it reads 1 byte with a 250 ms timeout.
		final int result = connection.controlTransfer(129,
				10, 0, usbInterface.getId(), buffer, 1, 250);
		if (result >= 0) {
			// The mask maps the byte to 0..255, so success values never overlap the negative error
			// results.
			return (buffer[0] & 0xFF);
		} else {
			return result;
		}
	}

	/**
	 * Perform a SCSI Inquiry command and return the response
	 */
	public final synchronized InquiryCommand.Result inquire(
			scsi.InquiryCommand requestSense) throws java.io.IOException {
		InquiryCommand.Result result = new InquiryCommand.Result(
				usesDirectBuffers());
		sendCommand(requestSense, result.data);
		return result;
	}

	public void releaseInterface() {
		connection.releaseInterface(usbInterface);
	}

	public abstract void onTransferError(Phase current) throws UsbException;

	/**
	 * Create a LogicalUnitInfo object for the given lun.
	 *
	 * @return the logical unit, or null if it is not usable
	 */
	public final synchronized LogicalUnitInfo probeLogicalUnit(final byte lun) throws java.io.IOException {
		final boolean useDirectBuffers = usesDirectBuffers();
		final scsi.InquiryCommand command = new scsi.InquiryCommand(lun);
		final InquiryCommand.Result inquiryResponse;
		try {
			// An IllegalArgumentException from the inquiry is reported as a transfer-phase error,
			// and the unit is skipped.
			inquiryResponse = inquire(command);
		} catch (IllegalArgumentException e) {
			onTransferError(Phase.TRANSFER);
			return null;
		}

		final LogicalUnitInfo logicalUnit;
		try {
			logicalUnit = logicalUnitClass.getConstructor(byte.class,
					InquiryCommand.Result.class).newInstance(lun, inquiryResponse);
		} catch (Exception e) {
			// Any reflection failure is logged, and the unit is treated as unusable.
			LogUtil.appendRecord(Level.WARNING, "Mass", "Create failed", e);
			return null;
		}

		try {
			// Peripheral device type from the inquiry response
			final byte deviceType = logicalUnit.inquiry.data.get(0);
			// Units of type 5 are returned without a capacity. Units of type 0 or 14 go on to be
			// sized, and every other type is rejected.
			if (deviceType == 5) {
				return logicalUnit;
			}
			if (deviceType != 0 && deviceType != 14) {
				return null;
			}
			transfer(new TestUnitReadyCommand(lun), emptyBuffers, 1);
			final ReadCapacity10Command capacity = new ReadCapacity10Command(lun);
			final ReadCapacity10Result response = new ReadCapacity10Result(useDirectBuffers);
			sendCommand(capacity, response.data);
			// READ CAPACITY(10) reports 0xFFFFFFFF when the last block needs more than 32 bits.
			// For example, 2^33 blocks of 512 bytes overflow it, so the 16-byte variant is used
			// instead.
			if (response.getLastBlock() == 0xFFFFFFFFL) {
				final ReadCapacity16Command capacity16 = new ReadCapacity16Command(lun);
				final ReadCapacity16Result response16 = new ReadCapacity16Result(useDirectBuffers);
				sendCommand(capacity16, response16.data);
				logicalUnit.setReadCapacityResult(response16);
			} else {
				logicalUnit.setReadCapacityResult(response);
			}

			// Mode sense is only sent to interfaces of subclass 6
			if (usbInterface.getInterfaceSubclass() != 6) {
				return logicalUnit;
			}
		} catch (CommandFailedException e) {
			// Rethrown unchanged, skipping the inquiry retries below.
			throw e;
		} catch (CommandException e) {
			LogUtil.log(Level.FINE, "Mass", "Inquiry Failed");

			final ByteBuffer buffer = new InquiryCommand.Result(usesDirectBuffers()).data;
			// The inquiry is resent twice into a fresh buffer, rewound each time, with its errors
			// ignored; the original error is then thrown.
			for (int i = 0; i < 2; i++) {
				try {
					buffer.rewind();
					sendCommand(command, buffer);
				} catch (CommandException ce) {
					// do nothing
				}
			}
			throw e;
		}
		try {
			// The mode sense response is read into a throwaway buffer and never parsed.
			final ByteBuffer skipBuffer = allocateBuffer(192);
			sendCommand(new ModeSenseCommand(lun), skipBuffer);
		} catch (CommandException e) {
			// A failed mode sense is ignored
		}
		// The unit is returned with its capacity set, whether or not mode sense succeeded.
		return logicalUnit;
	}
}
