/*
 * Wraps a RunList so callers work in shifted cluster numbers. Each index passed in has offset
 * subtracted before reaching the list, and each index found has it added back. clone copies the
 * underlying list, and equals compares both the offset and the list.
 */
package exfat;

import fat.RunList;
import fat.RunSetOps;

import java.nio.ByteBuffer;

/** Adjusts a RunList to have an offset from actual clusters */
public final class OffsetFatTableView implements RunSetOps
{
	public final int offset;
	public final RunList fatTable;

	public OffsetFatTableView(int offset, RunList fatTable)
	{
		this.offset=offset;
		this.fatTable=fatTable;
	}

	@Override
	public void setRange(int start, int end, boolean push)
	{
		fatTable.setRange(start-offset,end-offset,push);
	}

	@Override
	public int findSetRun(int start, int end, int endMarker)
	{
		// With offset 2, a query from 10 asks the list from 8, and a hit at 8 comes back as 10.
		int next=fatTable.findSetRun(start-offset,end-offset,endMarker);
		// -1 means nothing was found and is passed back unshifted, so it never turns into
		// offset-1.
		if(next==-1) return next;
		return next+offset;
	}

	@Override
	public int cardinality()
	{
		return fatTable.cardinality()+offset;
	}

	@Override
	public Object clone()
	{
		return new OffsetFatTableView(offset,fatTable.clone());
	}

	@Override
	public int nextClear(int from)
	{
		int next=fatTable.nextClear(from-offset);
		if(next==-1) return next;
		return next+offset;
	}

	@Override
	public int readInto(ByteBuffer buffer)
	{
		// Here the offset is handed to the list rather than subtracted from an index.
		return fatTable.readInto(offset,buffer);
	}

	@Override
	public void truncate(int start)
	{
		fatTable.truncate(start-offset);
	}

	@Override
	public int nextSet(int from)
	{
		int next=fatTable.nextSet(from-offset);
		if(next==-1) return next;
		return next+offset;
	}

	@Override
	public boolean isEmpty()
	{
		return fatTable.isEmpty();
	}

	@Override
	public boolean equals(Object o)
	{
		if(o instanceof OffsetFatTableView)
		{
			OffsetFatTableView ofv=(OffsetFatTableView)o;
			return offset==ofv.offset && fatTable.equals(ofv.fatTable);
		}
		return false;
	}

	@Override
	public int length()
	{
		return fatTable.length()+offset;
	}
}
