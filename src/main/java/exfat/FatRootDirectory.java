/*
 * Root directory of an ExFatVolume2: an entry named "/" with no parent, attribute 16 and cleared
 * status bits. Its length is the attributes' total length times the block size, or 0 before
 * attributes exist. Deleting or renaming it throws an IOException.
 */
package exfat;

import fat.FileRoot;

import java.io.IOException;

public final class FatRootDirectory extends ExFatFileEntry implements FileRoot
{
    public FatRootDirectory(ExFatVolume2 volume, int firstCluster)
    {
        super(null, "/", volume);
        // The first cluster is kept in cachedLength.
        cachedLength=firstCluster;
        attributes2 = 16;
        statusBits = 0;
    }

    @Override
    public void delete()
    {
        try
        {
            throw new IOException("Not Supported");
        }
        catch(Throwable e)
        {
            // delete declares no checked exception, so rethrow lets the IOException escape
            // unchecked.
            throw rethrow(e);
        }
    }

    @Override
    public long getLength()
    {
        if(attributes==null) return 0;
        // For example, a total of 3 with a 4096-byte block size gives 12288.
        return attributes.totalLength()* fileSystem.getBlockSize();
    }

    @Override
    public void setName(String name) throws IOException
    {
        throw new IOException("Not Supported");
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
