/*
 * Sets up a FAT volume for four-byte table entries. The constructor installs a 4096-byte circular
 * window, records the root directory's first cluster and reads the volume serial from the extended
 * boot sector. One FatRootNode is built on first request, starting at that cluster. Opened and
 * created entries are ExFatExtendedEntry objects on the same volume, and setExtents and flush do
 * nothing.
 */
package exfat;

import fat.AbstractFatFile;
import fat.ExtentList;
import cache.CircularBuffer;
import handler.ConnectionWrapper;

import java.nio.ByteBuffer;

/*
	Handler for FAT32 volumes: creates file entries and the root directory,
	which starts at the cluster given in the boot sector.
*/

public final class Fat32Handler extends ConnectionWrapper
{
	public final int rootCluster;
	public final FatVolume volume;
	public FatRootNode rootNode;

	public Fat32Handler(FatVolume fsImg, ByteBuffer bs) 
	{
		super(fsImg);
		volume=fsImg;
		fsImg.entrySize=4;
		fsImg.window=new CircularBuffer(fsImg,4096,4);

		// Boot sector offset 44 holds the cluster where the root directory chain begins.
		this.rootCluster=bs.getInt(44);
		bs.getShort(48);

		// The serial is masked to an unsigned value, as in the FAT16 handler, but is read from
		// offset 67.
		fsImg.volumeSerial=(long)bs.getInt(67)&0xffffffffL;
	}

	@Override
	public synchronized FatEntry getRoot()
	{
		// The method is synchronized so that only one root node is built and shared.
		if(rootNode==null) rootNode=new FatRootNode(volume,rootCluster);
		return rootNode;
	}

	@Override
	public void setExtents(ExtentList list)
	{
	}

	@Override
	public synchronized void flush()
	{
		//nothing to flush
	}

	@Override
	public FatEntry openFile(AbstractFatFile parent, int offset, ByteBuffer bs, int pos, int size)
	{
		return new ExFatExtendedEntry(parent, offset, bs,pos, size,volume);
	}

	@Override
	public int getMaxClusterCount()
	{
		return 268435448;
	}

	@Override
	public int getEntrySize()
	{
		return 8;
	}

	@Override
	public FatEntry createFile(AbstractFatFile parent,String name)
	{
		return new ExFatExtendedEntry(parent, name,FatEntry.currentDosTime(),volume);
	}
}
