/*
 * Presents one MTP storage on a connected device as a FAT-style file system, so directory listing,
 * directory creation and file channels become MTP requests on a shared device connection.
 * readChildren lists a folder by fetching its child handles and then each child's object info
 * under the connection's device lock. createChild builds unsent entries in an LRU cache keyed by
 * parent and name. createDirectory and write channels later send those entries to the device and
 * copy the storage id, parent handle and new handle from the response back into the entry. Space
 * figures come from the cached storage info, which getFreeSpace refreshes.
 */
package mtp;

import android.webkit.MimeTypeMap;

import androidx.collection.LruCache;

import buffers.ChannelAdapter;
import buffers.SourceListener;

import com.lorsalor.usb.mtp.MtpDeviceConnection;

import fat.AbstractFatFile;
import fat.FatFileSystem;
import fat.OpenMode;
import fat.PathKey;

import media.metadata.FileTypeDetector;

import storage.file.FileNode;
import storage.file.FileSystemType;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.Date;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class MtpFileSystem extends FatFileSystem implements SourceListener {

	public static final Logger LOG = Logger.getLogger("MTP");
	public final MtpDeviceConnection connection;
	public final MtpRootEntry rootEntry;
	/**
	 * Holds only eight entries, so an entry made by createChild but not yet sent can be evicted,
	 * and a later lookup then builds a fresh one.
	 */
	public final LruCache<PathKey, MtpFileEntry> cache = new LruCache<>(8);
	public final boolean readOnly3;
	public MtpStorage storage;
	
	@Override
	public final FileSystemType getVolume() {
		return FileSystemType.MTP;
	}
	
	/**
	 * Creates any missing ancestor folders first, recursively, so the device knows every parent
	 * handle before this folder is sent.
	 */
	public final void createDirectory(final MtpFileEntry mtpEntry) {
		if(mtpEntry.parent instanceof MtpFileEntry){
			final MtpFileEntry parent = (MtpFileEntry)mtpEntry.parent;
			if(!parent.exists()){
				createDirectory(parent);
			}
			// The parent's handle is read now, as the parent may have been made after this entry
			mtpEntry.objectInfo.buffer.putInt(38, parent.objectInfo.handle);
		}
		// association object of the generic folder type
		mtpEntry.objectInfo.buffer.putShort(4, (short) 12289);
		mtpEntry.objectInfo.buffer.putShort(42, (short) 1);
		mtpEntry.objectInfo.buffer.putInt(44, 1);
		final MtpDeviceConnection conn = connection;
		final MtpObjectInfo objectInfo = mtpEntry.objectInfo;
		// The fields set just above always pass the first two checks, so in practice this rejects
		// only an entry whose size field at offset 8 is nonzero.
		if(objectInfo.buffer.getShort(4) != 12289 || objectInfo.buffer.getShort(42) != 1 || objectInfo.buffer.getInt(8) != 0){
			throw new RuntimeException("Should only be used for mkdir");
		}
		final MtpPacket resp = conn.sendObjectInfo(objectInfo);
		// Response parameters 1 to 3 carry the storage id, parent handle and new object handle,
		// and they are written back so children and later calls use the device's values.
		final int storageId = resp.d(1);
		objectInfo.buffer.putInt(0, storageId);
        final int parentHandle = resp.d(2);
        objectInfo.buffer.putInt(38, parentHandle);
        objectInfo.handle = resp.d(3);
        cacheChild(mtpEntry);
	}
	
	public MtpFileSystem(final MtpDeviceConnection conn, final MtpStorage storageInfo, final boolean read_only) {
		this.connection = conn;
		this.storage = storageInfo;
		// Mixes the storage id with each full 8-byte chunk of the description bytes; e.g. a
		// 20-byte description XORs in two longs and ignores the last 4 bytes.
		this.volumeSize = storageInfo.storageId;
		final ByteBuffer buff = ByteBuffer.wrap(storageInfo.description.getBytes());
		while(buff.remaining() >= Long.SIZE/Byte.SIZE){
			volumeSize ^= buff.getLong();
		}
		this.label = storageInfo.name;
		this.readOnly3 = read_only;
		this.rootEntry = new MtpRootEntry(storageInfo, this);
        LOG.log(Level.INFO, "Fast Dir {0}", conn.isSupportedOperation((short) -26619));
        // Registers with the connection's closeables.
        conn.closeables.add(this);
	}

	@Override
	public final boolean usesLongNames() {
		return false;
	}

	@Override
	public final void sync() {
	}

	@Override
	public final int getBlockSize() {
		return 4096;
	}

	@Override
	public final long getTotalSpace() {
		// Read from the last fetched storage info without asking the device; getFreeSpace
		// refreshes it.
		return storage.buffer.getLong(6);
	}

	@Override
	public final long getFreeSpace() {
		try {
			storage = connection.getStorageInfo(storage.storageId);
			// If the request fails, zero is returned and the previous storage info stays in place
			// for getTotalSpace.
			return storage.buffer.getLong(14);
		} catch (MtpException e) {
			return 0L;
		}
	}

	@Override
	public final FileNode getRoot() {
		return rootEntry;
	}

	@Override
	public final boolean isOpen() {
		return false;
	}

	@Override
	public final boolean isReadOnly() {
		return readOnly3;
	}

	@Override
	public final Object getHandle() {
		// Combines "/" with the storage id, e.g. "/:65537" for id 65537.
		return rootEntry.getName() + ":" + storage.storageId;
	}

	@Override
	public final FileChannel checkChannelAccess(final AbstractFatFile mtpEntry, final OpenMode mode) {
		super.checkChannelAccess(mtpEntry, mode);
		final ChannelAdapter adapter = new ChannelAdapter(
				new MtpObjectStream(connection, ((MtpFileEntry)mtpEntry).objectInfo), mode);
		// Only write channels are tracked, and an entry not yet on the device is cached so later
		// lookups by path find it.
		if(mode==OpenMode.WRITE) {
			trackChannel(adapter);
			if(!mtpEntry.exists())
				cacheChild(mtpEntry);
		}
		return adapter;
	}
	
	@Override
	public final AbstractFatFile createChild(final AbstractFatFile parent, final String name) {
		final PathKey t = new PathKey(parent, name);
		final LruCache<PathKey, MtpFileEntry> cache = this.cache;
		final MtpFileEntry cached = cache.get(t);
		// A cache miss builds a local entry only; nothing is sent to the device here.
		if(cached == null){
			final MtpNewEntry result = new MtpNewEntry();
			result.needsEncoding = true;
			result.fileName = name;
			final long now = System.currentTimeMillis();
			result.needsEncoding = true;
			final Date date = result.modifiedDate = new Date(now);
			final String formatted = MtpDataPacket.DATE_FORMAT.format(date);
			// Keeps the formatted date minus its last two characters.
			result.dateModified = formatted.substring(0, formatted.length() - 2);
			result.buffer.putInt(0, storage.storageId);
			final String extension = FileTypeDetector.getExtensionWithoutDot(name);
			final String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			int format;
			// Chooses the object format from the MIME type of the extension. A known MIME type
			// maps directly, and an unlisted audio, video or image type falls back to its media
			// group. Anything else, or no type at all, gets 12288; e.g. an unmapped "audio/..."
			// type gives 47360.
			if(mime == null){
				format = 12288;
			}
			else{
				final Integer known = MtpFormat.MIME_TYPES.get(mime);
				if(known != null){
					format = known;
				}
				// fall back to the undefined format of the media type
				else if(mime.startsWith("audio/")){
					format = 47360;
				}
				else if(mime.startsWith("video/")){
					format = 47488;
				}
				else if(mime.startsWith("image/")){
					format = 14336;
				}
				else{
					format = 12288;
				}
			}
			result.buffer.putShort(4, (short)format);
			// New objects under the root use parent handle 0, while other parents supply their own
			// object handle.
			result.buffer.putInt(38, parent instanceof MtpRootEntry ? 0 : ((MtpFileEntry)parent).objectInfo.handle);
			final MtpFileEntry entry = new MtpFileEntry(result, this, parent);
			cache.put(t, entry);
			return entry;
		}
		return cached;
	}
	
	@Override
	public final AbstractFatFile[] readChildren(final AbstractFatFile f) {
		f.getPath();
		// The root's id of -1 is sent as the parent handle when listing the top level of the
		// storage.
		final int handle = (int)(f.getId());
		final int storageId = storage.storageId;
		final MtpDeviceConnection conn = connection;
		final Semaphore lock = conn.deviceLock;
		final MtpPacket mtpPacket = new MtpPacket((short) 4103);
		mtpPacket.setParam(1, storageId);
		mtpPacket.setParam(2, 0);
		mtpPacket.setParam(3, handle);
		// The device lock is released in finally, so a failed read does not leave the connection
		// blocked.
		conn.acquireDeviceLock();
		final ByteBuffer handles;
		try{
			handles = conn.readData(mtpPacket, null);
			((Buffer) handles).flip();
		}
		finally{
			lock.release();
		}
		final MtpDataPacket mtpDataPacket = new MtpDataPacket(handles);
		final int count = mtpDataPacket.buffer.getInt();
		// The count must fit in the bytes left; e.g. 10 remaining bytes allow at most 2 handles,
		// and a negative or larger count throws before the array is allocated.
		if (count < 0 || count > mtpDataPacket.buffer.remaining() / 4) {
			throw new BufferUnderflowException();
		}
		final int[] intBuff = new int[count];
		for (int i = 0; i < intBuff.length; ++i) {
            intBuff[i] = mtpDataPacket.buffer.getInt();
        }
		final AbstractFatFile[] result = new MtpFileEntry[intBuff.length];
		for (int i = 0; i < intBuff.length; ++i) {
            final int forHandle = intBuff[i];
            final Semaphore entryLock = conn.deviceLock;
            // These request packets are shared objects on the connection, so their parameters are
            // set only while the device lock is held.
            final MtpPacket infoPacket = conn.getObjectInfoRequest;
            final MtpPacket vendorPacket = conn.getObjectPropValueRequest;
            conn.acquireDeviceLock();
            final MtpObjectInfo objectInfo;
            try{
            	infoPacket.setParam(1, forHandle);
            	final ByteBuffer infoBuffer = conn.readData(infoPacket, null);
            	((Buffer) infoBuffer).flip();
            	objectInfo = new MtpObjectInfo(forHandle, infoBuffer);
            	// a size of 0xFFFFFFFF means the real size does not fit into 32 bits
	            if(objectInfo.buffer.getInt(8) == -1 && conn.isSupportedOperation((short) -26621)){
    		        vendorPacket.setParam(1, forHandle);
    		        vendorPacket.setParam(2, -9212);
    		        final ByteBuffer sizeBuffer = conn.readData(vendorPacket, null);
    		        sizeBuffer.order(ByteOrder.LITTLE_ENDIAN);
    		        ((Buffer) sizeBuffer).flip();
    		        // The full 64-bit size is kept in length, and the 32-bit field keeps -1 only
    		        // when the size is still too big. E.g. 5,000,000,000 leaves -1, while
    		        // 3,000,000,000 is stored as its low 32 bits.
    		        final long length = sizeBuffer.getLong();
    		        objectInfo.length = length;
    	            if (length > 4294967295L) {
    	                objectInfo.buffer.putInt(8, -1);
    	            }
    	            else {
    	                objectInfo.buffer.putInt(8, (int)length);
    	            }
    	        }
            }
            finally{
            	entryLock.release();
            }
	        result[i] = new MtpFileEntry(objectInfo, this, f);
        }
		return result;
	}

}
