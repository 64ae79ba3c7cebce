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

/**
 * Test stand-in, not the app's code: a USB drive reached behind the genuine-copy check, at
 * MassStorageInterface. transfer() hands each command block to a ScsiDisk over an image file; a
 * CHECK CONDITION goes through the command's own execute() (REQUEST SENSE, then the exception).
 * Heap buffers only. Needs @Config(shadows = ShadowBulkConnection.class).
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
		UsbDevice device = ShadowBulkConnection.attach(context, id, usbInterface, new ShadowBulkConnection.Handler() {
			@Override
			public int bulkTransfer(int endpointAddress, byte[] buffer, int offset, int length) {
				return -1;
			}

			@Override
			public int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length) {
				// GET MAX LUN (0xFE) and GET INTERFACE (10): 0
				buffer[offset] = 0;
				return 1;
			}
		});
		UsbStorageDevice registry = new UsbStorageDevice(context, device);
		registry.connection = context.getSystemService(UsbManager.class).openDevice(device);
		return new ScsiDiskInterface(registry, usbInterface, new ScsiDisk(image));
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
