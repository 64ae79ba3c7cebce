package usb.standin;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.lorsalor.usb.mass.MassStorageInterface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import scsi.Phase;
import scsi.ScsiCommand;
import scsi.UsbStorageDevice;
import usb.transfer.UsbConnection;

/**
 * Test stand-in, not the app's code: a USB drive reached behind the genuine-copy check, at
 * MassStorageInterface. transfer() hands each command block to a ScsiDisk over an image file; a
 * CHECK CONDITION goes through the command's own execute() (REQUEST SENSE, then the exception).
 * Heap buffers only. Needs @Config(shadows = ShadowBulkConnection.class). attach() leaves it open in
 * the device's registry (UsbConnection.openDevices), where the app's DeviceTask finds it.
 */
public final class ScsiDiskInterface extends MassStorageInterface {
	public final ScsiDisk disk;

	public ScsiDiskInterface(UsbStorageDevice registry, UsbInterface usbInterface, ScsiDisk disk) {
		super(registry, usbInterface, registry.connection);
		this.disk = disk;
	}

	/** Attaches a mass-storage device (id) for the image and returns its opened interface. */
	public static ScsiDiskInterface attach(Context context, int id, File image) throws IOException {
		UsbInterface usbInterface = ShadowBulkConnection.newInterface(0, 8, 6, 0x50,
				new UsbEndpoint(0x81, 2, 512, 0), new UsbEndpoint(0x02, 2, 512, 0));
		ScsiDisk disk = new ScsiDisk(image);
		// The same drive answers Bulk-Only Transport on its endpoints (BulkOnlyDrive).
		UsbDevice device = ShadowBulkConnection.attach(context, id, usbInterface, new BulkOnlyDrive(disk));
		UsbStorageDevice registry = new UsbStorageDevice(context, device);
		registry.connection = context.getSystemService(UsbManager.class).openDevice(device);
		ScsiDiskInterface storage = new ScsiDiskInterface(registry, usbInterface, disk);
		// Opened already, as the app keeps an interface that it opened: its device screen scans this one.
		registry.deviceCache.put(usbInterface.getId(), storage);
		UsbConnection.openDevices.put(device, registry);
		return storage;
	}

	@Override
	public int getTransportProtocol() {
		return 0;
	}

	@Override
	public boolean usesDirectBuffers() {
		return false;
	}

	@Override
	public void transfer(ScsiCommand command, ByteBuffer[] arrayBuffers, int status) throws IOException {
		if (disk.execute(command.lun, command.buffer.array(), arrayBuffers) != ScsiDisk.GOOD) {
			command.execute(this);
		}
	}

	@Override
	public byte readStatus() {
		return 0;
	}

	@Override
	public int getInterfaceIndex() {
		return 512;
	}

	@Override
	public void onTransferError(Phase current) {
	}

	@Override
	public void releaseInterface() {
		try {
			disk.close();
		} catch (IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}
}
