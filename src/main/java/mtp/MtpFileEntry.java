package mtp;

import com.lorsalor.usb.mtp.MtpDeviceConnection;

import fat.AbstractFatFile;

import java.io.IOException;
import java.nio.channels.WritableByteChannel;
import java.text.ParsePosition;
import java.util.Date;

import storage.file.FileNode;
import storage.file.WritableChannelSource;

/**
 * One object of an MTP storage. It exists once the device has given it a handle; a new entry
 * has handle 0 and a deleted one -1.
 */
public final class MtpFileEntry extends AbstractFatFile implements WritableChannelSource {
	public final MtpObjectInfo objectInfo;

	public MtpFileEntry(final MtpObjectInfo objectInfo, final MtpFileSystem fileSystem, final AbstractFatFile parent) {
		super(fileSystem, parent, 0L);
		this.objectInfo = objectInfo;
	}

	@Override
	public String getName() {
		return objectInfo.fileName;
	}

	@Override
	public long getLength() {
		return objectInfo.length;
	}

	@Override
	public long getId() {
		return objectInfo.handle;
	}

	@Override
	public boolean isDirectory() {
		// association object
		return objectInfo.buffer.getShort(4) == 12289;
	}

	@Override
	public boolean exists() {
		return objectInfo.handle != 0 && objectInfo.handle != -1;
	}

	@Override
	public boolean isSkippedInListings() {
		return false;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public long getLastModified() {
		// the stored date lacks the last two digits of DATE_FORMAT
		final String date = objectInfo.dateModified;
		final Date parsed = date == null ? null : MtpDataPacket.DATE_FORMAT.parse(date + "00", new ParsePosition(0));
		return parsed == null ? 0L : parsed.getTime();
	}

	/**
	 * Only an object not yet sent takes the time: it goes out with its ObjectInfo.
	 */
	@Override
	public void setLastModified(final long time) {
		super.setLastModified(time);
		if (objectInfo.needsEncoding) {
			final String formatted = MtpDataPacket.DATE_FORMAT.format(new Date(time));
			objectInfo.dateModified = formatted.substring(0, formatted.length() - 2);
		}
	}

	/**
	 * Deletes the object.
	 */
	@Override
	public void delete() {
		checkWritable();
		((MtpFileSystem) fileSystem).connection.deleteObject(objectInfo);
		fileSystem.removeCacheChild(parent, this);
	}

	/**
	 * Makes this entry a folder on the device.
	 */
	@Override
	public void mkdir() throws IOException {
		super.mkdir();
		if (!exists()) {
			((MtpFileSystem) fileSystem).createDirectory(this);
		}
	}

	/**
	 * The device is not asked to move objects: after the checks, the caller copies and deletes.
	 */
	@Override
	public boolean moveTo(FileNode target) {
		super.moveTo(target);
		return false;
	}

	/**
	 * Sends the ObjectInfo with the given size and returns the channel of the object's data.
	 */
	@Override
	public WritableByteChannel openWritableChannel(final long size) {
		checkWritable();
		// The parent's handle is read now, as the parent may have been made after this entry
		if (parent instanceof MtpFileEntry) {
			objectInfo.buffer.putInt(38, ((MtpFileEntry) parent).objectInfo.handle);
		}
		objectInfo.length = size;
		objectInfo.buffer.putInt(8, size > 4294967295L ? -1 : (int) size);
		final MtpDeviceConnection connection = ((MtpFileSystem) fileSystem).connection;
		final MtpOutputChannel channel = MtpObjectStream.sendObject(connection, objectInfo);
		fileSystem.cacheChild(this);
		return channel;
	}
}
