/*
 * Adds the high word of the start cluster, read from offset 20 of the last slot, to the low word
 * the parent constructor decoded.
 */
package exfat;

import java.nio.ByteBuffer;

import fat.AbstractFatFile;

public final class ExFatExtendedEntry extends ExFatDirEntry {
	public ExFatExtendedEntry(AbstractFatFile parent, int inode, ByteBuffer buf, int offset, int entryLen, FatVolume volume){
		super(parent, inode, buf, offset, entryLen, volume);
		int offs = offset + entryLen-32;
		// High word of the start cluster
		this.cachedLength |= ((int)buf.getShort(offs+20)) << 16;
	}

	public ExFatExtendedEntry(AbstractFatFile parent, String name, long time, FatVolume volume){
		super(parent, name, time, volume);
	}
}
