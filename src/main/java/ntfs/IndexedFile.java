/*
 * File record with a lazily built $I30 index tree, through which names are looked up, inserted,
 * refreshed and removed. Saving flushes the index blocks first and then rebuilds the tree's cached
 * state.
 */
package ntfs;

import fat.CorruptionException;
import index.IndexPath;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Iterator;

public final class IndexedFile extends FileRecord
{
    public IndexTree index;

    @Override
    public final synchronized boolean saveIfDirty(Volume volume) 
    {
    	if(index != null)
    	{
    		index.flushBlocks(volume);
    	}

    	boolean saved = super.saveIfDirty(volume);

		if(saved && (index != null))
		{
	        // After a save, the cached bitmap attribute, allocation and bits are dropped, and init
	        // reloads them under the root's name from the saved record.
	        index.bitmapAttr = null;
	        index.allocation = null;
	        index.bitmapBits = null;
	        index.init(index.root.getName(), volume);
		}
		
    	return saved;
    }

	public final IndexTree getIndex(Volume vol)
    {
        if(index == null)
        {
            index = new IndexTree(this, "$I30", vol);
        }

        return index;
    }

    public final synchronized IndexPath findEntry(String key, Volume volume)
    {
        IndexPath path = getIndex(volume).findPath(key, volume);
        return path;
    }

    public final synchronized IndexPath findEntryByName(String aName, Volume volume)
    {
        // Names are upcased with the volume's table before lookup, so the search ignores case.
        String key = volume.upcaseTable.upcase(aName);
        IndexPath path = findEntry(key, volume);
        return path;
    }

    public final synchronized void addEntry(FileNameKey key, long id, Volume volume) throws IOException
    {
        IndexTree tree = getIndex(volume);
        FileEntry entry1 = new FileEntry(id, key, volume.isDirect());
        tree.insertEntry(entry1, volume);
    }

    public final synchronized void updateEntry(FileNameKey key, long id, Volume volume, FileRecord record) throws IOException
    {
        IndexTree tree = getIndex(volume);

        FileEntry ie = new FileEntry(id, key, volume.isDirect());
        TimestampView stdInfo = record.getStandardInformation(volume);
        TimestampView idxKey = ie.key();
        // Timestamps at offsets 0 and 8 of the standard information are copied into the key at
        // offsets 8 and 16.
        idxKey.writeTimestamp(8, stdInfo.readTimestamp(0));
        idxKey.writeTimestamp(16, stdInfo.readTimestamp(8));

        // For records that are not directories, the size at key offset 48, or at offset 40 when 48
        // is zero, is compared with the record's data size. Offset 48 is rewritten only when the
        // two differ.
        if(!(record instanceof IndexedFile))
        {
            long recLen = record.getDataSize(volume);
            long indLen = ((ByteBuffer)idxKey.buffer).getLong(idxKey.offset + 48);
            long value = indLen != 0L ? indLen : ((ByteBuffer)idxKey.buffer).getLong(idxKey.offset + 40);

	        if(value != recLen)
	        {
	            ((ByteBuffer)idxKey.buffer).putLong(idxKey.offset + 48, recLen);
	        	idxKey.markDirty((byte) 1);
	        }
        }
        
        tree.insertEntry(ie, volume);
    }

	public final synchronized void checkEntries(Collection collection, Volume volume)
			throws IOException 
	{
        IndexTree tree = getIndex(volume);

        for(Iterator iterator = collection.iterator(); iterator.hasNext();)
        {
            FileNameKey key = (FileNameKey)iterator.next();

            String name = key.getCollatedName(volume.upcaseTable);

            // Names are removed one by one, so when a name is missing the exception leaves the
            // earlier names already removed.
            if(tree.removeEntry(name, volume) == null)
            {
            	throw new CorruptionException("File Name not found: " + name);
            }
        }
	}

	protected IndexedFile()
	{
		super(null, 0L);
	}

	public IndexedFile(ByteBuffer buffer, long recordNumber)
	{
		super(buffer, recordNumber);
	}
}
