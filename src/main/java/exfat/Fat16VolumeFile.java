package exfat;

import fat.OpenMode;

import java.nio.channels.FileChannel;

/**
 * Root directory of a FAT16 volume, read from the fixed region that follows the FATs
 */
public final class Fat16VolumeFile extends FatRootNode
{
	public final Fat16Handler fatHandler;

	public Fat16VolumeFile(Fat16Handler fatHandler)
	{
		super(fatHandler.volume,0);
		this.fatHandler = fatHandler;
	}

	@Override
	public FileChannel openChannel(OpenMode mode)
	{
		Fat16Handler fatHandler1=this.fatHandler;
		FatVolume volume=fatHandler1.volume;
		// The region starts at fatOffset (FatVolume passes the root directory offset here) plus
		// totalLength, and spans fatSize sectors.
		return new FatRegionChannel(volume.backingSource,
				fatHandler1.fatOffset +volume.totalLength,fatHandler1.fatSize*volume.sectorSize,mode);

	}
	@Override
	public Object getCacheKey()
	{
		// Fixed key and id of 0, matching the cluster 0 given to the superclass.
		return 0L;
	}
	@Override
	public long getId()
	{
		return 0L;
	}
}
