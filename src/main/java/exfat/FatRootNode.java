package exfat;

import fat.FileRoot;

/**
 * Root file of a Fat file System. Generic implementation
 */
public class FatRootNode extends ExFatDirEntry implements FileRoot
{
	public FatRootNode(FatVolume fileSystem, int firstCluster)
	{
		super(null, Integer.MAX_VALUE, "/", FatEntry.currentDosTime(),firstCluster,fileSystem);
	}
	/**
	 * Reports only the directory attribute, whatever attributes are stored.
	 */
	@Override
	public final boolean hasAttribute(byte attribute)
	{
		return attribute==16; // directory attribute
	}

}
