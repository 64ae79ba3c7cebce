/*
 * Stands for the top folder of one MTP storage. It always exists, is a directory, cannot be
 * deleted and is skipped in listings. Its id of -1 is used as the parent handle when its children
 * are listed.
 */
package mtp;

import fat.AbstractFatFile;
import fat.FatFileSystem;
import fat.FileRoot;

import java.io.IOException;

import lombok.SneakyThrows;

public final class MtpRootEntry extends AbstractFatFile implements FileRoot{

	public final MtpStorage storageInfo;
	
	public MtpRootEntry(final MtpStorage storage, final FatFileSystem system) {
		super(system, null, 0L);
		this.storageInfo = storage;
	}
	
	@Override
	public final Object getCacheKey() {
		// Keys cached data by the storage description, not by the storage id.
		return storageInfo.description;
	}

	@Override
	public final long getLength() {
		return 0L;
	}

	// handle 0xFFFFFFFF stands for the storage root
	@Override
	public final long getId() {
		return -1L;
	}

	@Override
	public final boolean isDirectory() {
		return true;
	}

	@Override
	public final boolean isSkippedInListings(){
		return true;
	}
	
	@Override
	public final String getName() {
		return "/";
	}

	@Override
	public final boolean isHidden() {
		return false;
	}

	// the storage root cannot be deleted
	@Override
	@SneakyThrows
	public final void delete() {
		throw new IOException("Not Supported");
	}

	@Override
	public final boolean exists() {
		return true;
	}

}
