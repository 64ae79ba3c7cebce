/*
 * Flushes as its parent does, then saves the cached record if dirty, passing the source as the
 * volume.
 */
package ntfs;

import fat.ExtentSource;

public class RootDirectory extends NtfsResidentAttribute
{
    public RootDirectory(Volume vol, FileRecord record, int type, ExtentSource runset)
    {
        super(vol, record, type, null, runset);
    }

    @Override
    public void flush()
    {
        super.flush();
        cache.saveIfDirty((Volume) source);
    }
}
