/*
 * Sets up a FAT volume for two-byte table entries and gives it the handler callbacks it uses. The
 * constructor installs a 4096-byte circular window, records where the root region lies and reads
 * the volume serial from the boot sector. One root node is built on first request. Opened and
 * newly created directory entries are both built as ExFatDirEntry objects on the same volume.
 */
package exfat;

import fat.AbstractFatFile;
import cache.CircularBuffer;
import handler.ConnectionWrapper;

import java.nio.ByteBuffer;

/*
	Handler for FAT16 volumes: creates file entries and the root directory.
*/

public final class Fat16Handler extends ConnectionWrapper
{
	public final FatVolume volume;
	/**
	 * Byte offset of the root directory region. Fat16VolumeFile adds the volume's totalLength to
	 * it before reading.
	 */
	public final int fatOffset;
	/**
	 * Length of that root region in sectors. Fat16VolumeFile multiplies it by sectorSize to get
	 * bytes.
	 */
	public final int fatSize;

	public Fat16VolumeFile rootNode;

	public Fat16Handler(FatVolume fsImg,int fatOffset,int fatSize, ByteBuffer bs) 
	{
		super(fsImg);
		volume=fsImg;
		// The entry width is set on the shared volume before the window is created. The window is
		// also given the same width of 2.
		fsImg.entrySize=2;
		fsImg.window=new CircularBuffer(fsImg,4096,2);
		this.fatOffset=fatOffset;
		this.fatSize=fatSize;

		// Reads the serial as an unsigned 32-bit value, so a raw 0xFFFFFFFF gives 4294967295
		// rather than -1.
		fsImg.volumeSerial=(long)bs.getInt(39)&0xffffffffL;
	}

	@Override
	public synchronized FatEntry getRoot()
	{
		// The method is synchronized so concurrent callers all get the one lazily built root node.
		if(rootNode==null) rootNode=new Fat16VolumeFile(this);
		return rootNode;
	}

	@Override
	public void flush()
	{
		//nothing to flush
	}

	@Override
	public FatEntry openFile(AbstractFatFile parent, int offset, ByteBuffer buffer, int pos, int size)
	{
		return new ExFatDirEntry(parent, offset, buffer,pos, size,volume);
	}

	@Override
	public int getMaxClusterCount()
	{
		return 65528;
	}

	@Override
	public int getEntrySize()
	{
		return 2;
	}

	@Override
	public FatEntry createFile(AbstractFatFile parent, String name)
	{
		return new ExFatDirEntry(parent, name, FatEntry.currentDosTime(),volume);
	}
}
