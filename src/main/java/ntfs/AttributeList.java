/*
 * Keeps the attribute list of a base file record: one sorted entry per attribute, plus the
 * extension records that hold attributes outside the base. load reads the list data, either
 * resident or through a channel, parses the entries and loads each distinct extension record they
 * name. removeAttribute drops an attribute and its entry. write moves attributes out of an
 * overfull base record, makes the list attribute resident or non-resident to fit, frees empty
 * extensions and saves the rest, then stores the sorted entries.
 */
package ntfs;

import buffers.ChannelAdapter;
import buffers.SectorDevice;
import fat.CorruptionException;
import fat.OpenMode;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import lombok.SneakyThrows;

public final class AttributeList implements Dirtyable
{
    /**
     * Record number of the base file record; write stores it at offset 32 of each extension record
     * it creates.
     */
    public final long fileReference;
    public byte dirty;
    public ArrayList entries;
    /**
     * Extension FileRecords of this file, excluding the base. null means not yet loaded, and load
     * uses exactly that as its test.
     */
    public ArrayList records;

    public AttributeList(FileRecord record)
    {
        this(record.recordNumber);
        records = new ArrayList(2);
        entries = new ArrayList(record.attributes.size());

        for(int index = 0; index < record.attributes.size(); ++index)
        {
            Attribute attr = (Attribute)record.attributes.get(index);

            if(attr.type != Attribute.ATTRIBUTE_LIST)
            {
                entries.add(new AttributeListEntry(attr, record));
            }
        }

        Collections.sort(entries);
        // Starts dirty so the first write builds and stores a list attribute.
        dirty = 2;
    }

    public AttributeList(long fileReference)
    {
        // Leaves entries and records null for load to fill.
        this.fileReference = fileReference;
    }

    @Override
    public final void markDirty(byte flags)
    {
        dirty |= flags;
    }

    public final void writeEntries(ByteBuffer buffer)
    {
        for(int index = 0; index < entries.size(); ++index)
        {
        	AttributeListEntry entry = (AttributeListEntry)entries.get(index);
        	// clear resets the entry's position and limit so its full capacity is copied. The
        	// target needs room for the sum of all capacities, which write computes as totalSize.
        	entry.buffer.clear();
            buffer.put(entry.buffer);
        }

        dirty = 0;
    }

    @SneakyThrows
    public final synchronized void load(FileRecord record, IoContext store) 
    {
    	if(records == null)
    	{
    	    Attribute attr = record.findAttribute(Attribute.ATTRIBUTE_LIST);

		    ByteBuffer buffer;
			if(attr instanceof ResidentAttribute)
			{
				buffer = ((ResidentAttribute)attr).getData();
			}
			else
			{
			    MftRecord attr2 = (MftRecord)attr;
			    List extents = Collections.singletonList(attr2);
				Volume volume = (Volume)store;
				// Non-resident list data is read whole through a channel over its single extent,
				// into a buffer sized by channel.size().
				FileChannel channel = volume.openChannel(extents);
				try
				{
					buffer = SectorDevice.allocateBuffer((int)channel.size(), volume.isDirect());
					channel.read(buffer);
				}
				finally
				{
					channel.close();
				}
		
				buffer.flip();
			}
			
	        entries = new ArrayList(buffer.limit() / 32);
	        HashSet set = new HashSet(4);

	        while(buffer.remaining() > 0)
	        {
	            int entrySize = buffer.getShort(buffer.position() + 4);
	            // An entry needs at least 26 bytes and must not run past the data. Without this
	            // check a zero size would never advance the position.
	            if(entrySize < 6 * 4 + 2 || entrySize > buffer.remaining())
	            {
	                throw new CorruptionException("Invalid attribute list entry size: " + entrySize);
	            }
	            AttributeListEntry entry = new AttributeListEntry(buffer);
	            entries.add(entry);
	            // Offset 16 holds the number of the record that holds the attribute; the set keeps
	            // each number once.
	            set.add(Long.valueOf(entry.buffer.getLong(16)));
	            buffer.position(buffer.position() + entry.buffer.capacity());
	        }

	        // The base record is already in memory, so only extension records are loaded. HashSet
	        // order leaves the order of records unspecified.
	        set.remove(Long.valueOf(record.recordNumber));
	
	        ArrayList list = new ArrayList(set.size());
	        int count = record.attributes.size();
	
	        for(Iterator iterator = set.iterator(); iterator.hasNext(); )
	        {
	            long fileRef = ((Long)iterator.next()).longValue();
	            FileRecord der = ((Volume)store).loadRecord(fileRef);
	            list.add(der);
	            count += der.attributes.size();
	        }
	
	        records = list;
    	}
    }

    /**
     * Removes attr from the base record if it is there, else from the first extension record
     * holding it. It then drops the entry whose type, id and record number all match, and marks
     * every record it searched with bit 2.
     */
    public final void removeAttribute(Attribute attr, FileRecord rec)
    {
        rec.markDirty((byte) 2);
        long fileRef;

        if(rec.attributes.remove(attr))
        {
            fileRef = rec.recordNumber;
        }
        else
        {
            // -1 means no record held attr. The entry search then matches nothing unless an entry
            // holds -1, and the method throws.
            fileRef = -1L;
            label0:
            for(Iterator iterator = records.iterator(); iterator.hasNext();)
            {
                FileRecord record = (FileRecord)iterator.next();
                record.markDirty((byte) 2);

                if(record.attributes.remove(attr))
                {
                    fileRef = record.recordNumber;
                    break label0;
                }
            }
        }

        for(Iterator iterator1 = entries.iterator(); iterator1.hasNext();)
        {
            AttributeListEntry entry = (AttributeListEntry)iterator1.next();

            if(entry.buffer.getInt(0) != attr.type)
            {
                continue;
            }
            if(entry.buffer.getShort(24) != attr.getId())
            {
                continue;
            }
            if(entry.buffer.getLong(16) != fileRef)
            {
                continue;
            }

            // Returning right after the removal means the iterator is never advanced over the
            // changed list.
            entries.remove(entry);
            dirty = 2;
            return;
        }

        throw new RuntimeException("Attribute not found: " + attr);
    }

    /**
     * Returns the list attribute's flags after a rewrite, or 0 when nothing was dirty.
     */
    @SneakyThrows
    public final byte write(FileRecord record, Volume volume)
    {
    	byte flags = 0;

        if(records != null)
        {
	    	for(Iterator iterator = records.iterator(); iterator.hasNext(); )
	        {
	            FileRecord fr = (FileRecord)iterator.next();
	            // Dirty bits from any extension record make the list itself dirty and force a
	            // rewrite.
	            dirty |= fr.updateDirtyFlags();
	        }
        }

        if(dirty != 0)
        {
	        Attribute attr = record.findAttribute(Attribute.ATTRIBUTE_LIST);
	        int totalSize = 0;

	        for(Iterator iterator0 = entries.iterator(); iterator0.hasNext(); )
	        {
	            AttributeListEntry entry = (AttributeListEntry)iterator0.next();
	            totalSize += entry.buffer.capacity();
	        }
	        
	        // Negative free space with no new attribute means the base record is overfull, so
	        // attributes are moved out, from the last one backwards.
	        if(record.freeSpaceFor(null, volume) < 0)
	        {
	        	// The loop never moves index 0, and also not index 1 when a list attribute exists.
	        	// For example, with 6 attributes and a list, indices 5 down to 2 may move.
	        	int minSize = attr == null ? 1 : 2;
	            ArrayList attributes = record.attributes;
	            int index = attributes.size() - 1;

	        	while(index >= minSize)
	            {
	                Attribute at2trib = (Attribute)attributes.get(index);
	                if(at2trib.type == Attribute.INDEX_ROOT)
	                {
	                	--index;
	                }
	                else
	                {
		                removeAttribute(at2trib, record);
		                int size = at2trib.getBuffer().capacity();
		
		                FileRecord target = null;
		                for (Iterator ittr = records.iterator(); ittr.hasNext();)
		                {
		                	FileRecord fr2 = (FileRecord)ittr.next();
		                	// The first extension record with more free space than the attribute's
		                	// buffer capacity takes it; if none has room, a new record is created.
		                	if(fr2.freeSpaceFor(null, volume) > size)
		                	{
		                		target = fr2;
		                		break;
		                	}
						}
		
		                if(target == null)
		                {
		                	target = volume.newRecord(false);
		                	target.buffer.putLong(32, fileReference);
		                    records.add(target);
		                }
		
		                // The moved attribute gets a fresh id from its target record, written at
		                // offset 14 before the entry is built from it.
		                short newId = target.allocateAttributeId();
		                at2trib.buffer.putShort(14, newId);
		
		                at2trib.markDirty((byte) 1);
		                target.addAttribute(at2trib);
		
		                AttributeListEntry entry1 = new AttributeListEntry(at2trib, target);
		                entries.add(entry1);
		                totalSize = 0;
		
		                AttributeListEntry entry2;
		                for(Iterator iterator1 = entries.iterator(); iterator1.hasNext(); totalSize += entry2.buffer.capacity())
		                {
		                    entry2 = (AttributeListEntry)iterator1.next();
		                }
		
		                if((attr instanceof MftRecord) && ((record.freeSpaceFor(null, volume) - 9) >= 0))
		                {
		                	break;
		                }
		
		                // Moving stops once the base can hold a resident list of 24 header bytes
		                // plus totalSize. Example: free space 100 and totalSize 64 leave 12, so
		                // moving ends.
		                if((record.freeSpaceFor(attr, volume) - 24 - totalSize) >= 0)
		                {
		                	break;
		                }
	                	--index;
	                }
	            }
            
	            // Sorting puts the stored list in compareTo order: type, then name, then the value
	            // at offset 8.
	            Collections.sort(entries);
	            
	            if(attr == null)
	            {
	            	// A missing list attribute is created resident when the entries fit and as a
	            	// default non-resident one otherwise; either way it takes a new id from the
	            	// base record.
	            	if((record.freeSpaceFor(attr, volume) - 24 - totalSize) >= 0)
	            	{
		                short id = record.allocateAttributeId();
		                attr = ResidentAttribute.create(Attribute.ATTRIBUTE_LIST, null, id, totalSize);
	            	}
	            	else
	            	{
		                short id = record.allocateAttributeId();
		                attr = MftRecord.createDefault(Attribute.ATTRIBUTE_LIST, null, id);
	            	}
	            	
	                record.attributes.add(attr);
	                Collections.sort(record.attributes, Attribute.TYPE_COMPARATOR);
	                record.markDirty((byte) 2);
	            }
	            else if((attr instanceof ResidentAttribute) && (record.freeSpaceFor(attr, volume) - 24 - totalSize) < 0)
	            {
	                record.markDirty((byte) 2);
	                record.attributes.remove(attr);
	                
	                short id = attr.getId();
	                attr = MftRecord.createDefault(Attribute.ATTRIBUTE_LIST, null, id);
	                
	                record.attributes.add(attr);
	                Collections.sort(record.attributes, Attribute.TYPE_COMPARATOR);
	                record.markDirty((byte) 2);
	            }
            }
            
            for(Iterator iterator = records.iterator(); iterator.hasNext(); )
            {
                FileRecord r = (FileRecord)iterator.next();
                
                // Extension records emptied by the moves are dropped and freed on the volume; the
                // others are saved if dirty.
                if(r.attributes.isEmpty())
                {
                    iterator.remove();
                    volume.freeRecord(r);
                }
                else
                {
                    r.saveIfDirty(volume);
                }
            }

            if(attr instanceof ResidentAttribute)
            {
            	ResidentAttribute resAttr = (ResidentAttribute)attr;
            	// An unchanged size only needs a dirty mark. Otherwise ensureCapacity sets the new
            	// data size and grows the buffer if needed.
            	if(totalSize == resAttr.getDataSize())
            	{
            		attr.markDirty((byte) 1);
            	}
            	else
            	{
            		resAttr.ensureCapacity(totalSize);
            	}

            	ByteBuffer buffer = resAttr.getData();
                writeEntries(buffer);
            }
            else
            {
            	ChannelAdapter channel = new ChannelAdapter(volume.openAttribute(record, Attribute.ATTRIBUTE_LIST, false), OpenMode.WRITE);
            	try
            	{
            		ByteBuffer buffer = SectorDevice.allocateBuffer(totalSize, volume.isDirect());
            		writeEntries(buffer);
            		buffer.flip();
            		channel.write(buffer);
            	}
            	finally
            	{
            		channel.close();
            	}
            }
            
            dirty = 0;
            flags = attr.getFlags();
        }

        return flags;
    }

    @Override
    public final void finalize() throws Throwable
    {
        super.finalize();
        
        // Only reports, on standard output, a list that was still dirty when collected.
        if(dirty != 0)
        {
        	System.out.println("AttributeList finalized without write: " + Long.toHexString(fileReference) + " " + entries + " " + dirty);
        }
    }
}
