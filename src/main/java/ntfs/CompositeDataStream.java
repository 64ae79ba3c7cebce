/*
 * Turns the extent attributes of one stream into a single ExtentSource. A lone attribute is
 * returned as it is. Several are sorted and their run lists concatenated into one array, with
 * their lengths summed.
 */
package ntfs;

import fat.ClusterRun;
import fat.CorruptionException;
import fat.ExtentSource;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import lombok.SneakyThrows;

public final class CompositeDataStream implements ExtentSource
{
	public final long totalLength;
	public final ClusterRun[] runs;
    
    public CompositeDataStream(ClusterRun[] runList, long actualSize)
	{
		runs = runList;
		totalLength = actualSize;	
	}

    
	@SneakyThrows
	public final static ExtentSource merge(final List attrs)
    {
        ExtentSource result;
        final int attrCount = attrs.size();
        
        if(attrCount == 1)
        {
        	Attribute obj = (Attribute)attrs.get(0);
        	
        	// Rejects any bit outside 0x3ffe in the little-endian 16-bit flags at offset 12.
        	if((obj instanceof MftRecord) && ((((((MftRecord)obj).buffer.get(12)) & 0xff) | ((((MftRecord)obj).buffer.get(13) & 0xff) << 8)) & ~0x3ffe) != 0)
        	{
        		throw new CorruptionException("File has Compressed, Encrtyped or Sparse Data!");
        	}
        	
            // A single resident attribute passes straight through, since ResidentAttribute is an
            // ExtentSource.
            result = (ExtentSource)obj;
        }
        else
        {
	        final ArrayList<MftRecord> mftRecords = new ArrayList<MftRecord>(attrs.size());
	        // The array is sized by the total run count; for example, extents with 3 and 2 runs
	        // give 5 slots, filled in the records' sorted order.
	        final ClusterRun[] runList = new ClusterRun[collectFragments(attrs, mftRecords)];
	
	        final int numExtents = attrs.size() - 1;
	        long len = 0;
	        int runIndex = 0;

	        // An empty list reaches here with numExtents -1, so the loop is skipped and the result
	        // has no runs and length 0.
	        for(int index = 0; index <= numExtents; ++index)
	        {
	            final MftRecord mftRecord = mftRecords.get(index);
	            final ClusterRun[] extentRuns = mftRecord.getRunList().extents;
	
	            for(final ClusterRun extRun : extentRuns)
	            {
	                runList[runIndex++] = extRun;
	            }
	
	            len += mftRecord.getTotalLength();
	        }
	        
	        result = new CompositeDataStream(runList, len);
        }
        
        return result;
    }

	/**
	 * Every element must be an MftRecord or the cast fails. After filling, the list is sorted by
	 * MftRecord's own ordering.
	 */
	public static int collectFragments(final List attrs, ArrayList<MftRecord> mftRecords)
	{
	    int total = 0;
	    
	    for(int index = 0; index < attrs.size(); ++index)
	    {
	        final MftRecord mftRecord = (MftRecord)attrs.get(index);
	        total += mftRecord.getRunList().extents.length;
	        mftRecords.add(mftRecord);
	    }
	    
	    Collections.sort(mftRecords);
	    
	    return total;
	}

	@Override
    public final ClusterRun[] getExtents()
	{
		return runs;
	}

	@Override
    public final long getTotalLength()
    {
		return totalLength;
    }
}
