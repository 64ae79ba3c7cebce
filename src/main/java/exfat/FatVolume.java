/*
 * Mounts a FAT12, FAT16 or FAT32 image. sync reads the boot sector and derives the cluster size,
 * the FAT copy offsets, the data region base and the cluster count. From these it picks the
 * matching handler (driver), reads the label and serial, and on writable volumes builds cluster
 * allocators. listEntries relies on that driver, so sync must run first. It walks directory bytes
 * in 32-byte slots and drops "." and "..". fatType, once set, must agree with the cluster count on
 * later syncs.
 */
package exfat;

import fat.CorruptionException;
import fat.AbstractFatFile;
import fat.FileSystemLabels;
import fat.RunList;
import media.metadata.ChunkedChannelReader;
import buffers.RandomAccessSource;
import selection.CyclicSelector;
import selection.ForwardSelector;
import selection.TailSelector;
import storage.file.FileNode;
import storage.file.FileSystemType;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/** A FAT12/FAT16/FAT32 volume: parses the boot sector, picks the FAT handler
	and lists directory entries.
*/

public final class FatVolume extends ExFatVolume
{
	public FileSystemType fatType;

	public FatVolume(long length, int blockSize, RandomAccessSource device, boolean readonly)
	{
		super(length, blockSize, device, new RunList(), readonly);
	}

	@Override
	public ArrayList listEntries(AbstractFatFile entry, ChunkedChannelReader entries)
	{
		ArrayList ret=new ArrayList();
		while(true)
		{
			// Stops when less than a full 32-byte slot is buffered.
			if(!entries.ensureAvailable(32)) break;
			ByteBuffer buf=entries.buffer;
			int pos=buf.position();
			int firstByte=buf.get(pos);
			// A first byte of 0 ends the directory.
			if(firstByte==0) break;
			if(firstByte==-27)
			{ //skip freed file entries
				buf.position(pos +32);
				continue;
			}
			int entrySize=32;
			if(buf.get(pos +11)==15)
			{ // long name entry
				// The low five bits count extra 32-byte slots: a first byte of 0x42 gives (2+1)*32 =
				// 96 bytes, read as one entry.
				entrySize= ((firstByte&0x1F)+1)*32;
			}

			// Stops if the whole long-name run cannot be buffered. pos is then read again, and the
			// entry is taken from that position.
			if(!entries.ensureAvailable(entrySize))
			{
				break;
			}
			pos=buf.position();

			FileNode file=driver.createEntry(entry,(int)entries.getPosition(),
					buf,pos,entrySize);
			String name=file.getName();
			// Only "." and ".." are dropped. Names longer than two characters skip the equality
			// checks.
			if(name.length()>2 || !(name.equals("..") || name.equals(".")))
				ret.add(file);
			buf.position(pos +entrySize);
		}
		return ret;
	}

	@Override
	public FileSystemType getVolume()
	{
		return fatType;
	}

	@Override
	public boolean isOpen()
	{
		return false;
	}

	@Override
	public void sync() throws IOException
	{
		ByteBuffer buf=readBootSector();

		// getShort is signed, so a stored value of 0x8000 or more reads as negative and is
		// rejected along with 0.
		final int BYTES_PER_SECTOR=this.mountFlags=buf.getShort(11);
		if(BYTES_PER_SECTOR<=0) throw new CorruptionException("Illegal Bytes Per Sector: "+BYTES_PER_SECTOR);
		final int SECTORS_PER_CLUSTER = buf.get(13)&0xff;
		if(SECTORS_PER_CLUSTER==0) throw new CorruptionException("Sectors Per Cluster is 0");
		// For example, 512 bytes per sector times 8 sectors per cluster gives 4096-byte blocks.
		this.blockSize =BYTES_PER_SECTOR*SECTORS_PER_CLUSTER;   // bytes per cluster
		final int RESERVED_SECTORS = buf.getShort(14)&0xffff;
		this.flags=buf.get(16);
		// flags holds the number of FAT copies, and only 1 or 2 is accepted.
		if(this.flags<1 || this.flags>2) throw new IOException("Illegal Number of FAT tables: "+flags);

		final byte[] FAT12_LABEL = FileSystemLabels.fat12Label;
		int SECTORS_PER_FAT=buf.getShort(22)&0xffff;
		// A 16-bit count of 0 switches to the 32-bit count at offset 36.
		if(SECTORS_PER_FAT==0) SECTORS_PER_FAT=buf.getInt(36);
		this.fatSize=BYTES_PER_SECTOR*SECTORS_PER_FAT;
		this.clusterOffsets=new int[flags];
		// FAT copies sit back to back after the reserved sectors. With 32 reserved 512-byte
		// sectors and a 100-sector FAT, the copies start at 16384 and 67584.
		for (int i = 0, j = 0, pos = RESERVED_SECTORS * BYTES_PER_SECTOR; i<flags;
             i++, j += fatSize)
		{
			clusterOffsets[i] = j+pos;
		}
		final int ROOT_DIRECTORY_OFFSET = (RESERVED_SECTORS+ flags*SECTORS_PER_FAT)
				*BYTES_PER_SECTOR;
		long totalSectors=buf.getShort(19)&0xffff;
		// A 16-bit total of 0 switches to the unsigned 32-bit total at offset 32.
		if(totalSectors==0) totalSectors=buf.getInt(32)&0xffffffffL;

		// ROOT_ENTRY_COUNT is non-zero only for FAT12 and FAT16
		int ROOT_ENTRY_COUNT=buf.getShort(17)&0xffff;
		int ROOT_DIRECTORY_SECTORS=0;
		final FileSystemType FAT32=FileSystemType.FAT32;
		if (ROOT_ENTRY_COUNT==0) {
			if(this.fatType!=null && this.fatType!=FAT32)
				throw new CorruptionException("No Root Directory and FAT Type "+fatType);
			regionOffset = ROOT_DIRECTORY_OFFSET-2*blockSize;		// to take account for first cluster being 2
		}
		else
		{
			// Round up
			ROOT_DIRECTORY_SECTORS = (ROOT_ENTRY_COUNT * 32 + BYTES_PER_SECTOR - 1) / BYTES_PER_SECTOR;
			// With the FATs ending at 9728, a 32-sector root and 2048-byte clusters, this gives
			// 26112 - 4096 = 22016. Cluster 2 then lands at 26112, just past the root.
			regionOffset = (ROOT_DIRECTORY_OFFSET + (BYTES_PER_SECTOR * ROOT_DIRECTORY_SECTORS))
					-(2 * blockSize);
		}

		backingSource.truncate(totalLength + ROOT_DIRECTORY_OFFSET);

		// Data sectors divided by sectors per cluster, plus 2 because numbering starts at 2. For
		// example, (20000-32-18-1)/4+2 gives 4989 and a lastCluster of 4988.
		clusterCount = (int)((totalSectors-ROOT_DIRECTORY_SECTORS- flags *SECTORS_PER_FAT-RESERVED_SECTORS)
				/SECTORS_PER_CLUSTER+2);
		if (clusterCount >=268435446L || clusterCount <0)
			throw new CorruptionException("Too many clusters in FAT "+ clusterCount);
		lastCluster = clusterCount - 1;


		// A zero root entry count sets fatType to FAT32 here. A cluster count in the FAT16 or
		// FAT12 range then fails the mismatch check below.
		if (ROOT_ENTRY_COUNT==0)
		{
			driver=new Fat32Handler(this,buf);
			fatType=FAT32;
		}
		FileSystemType maxSize;
		// Above 65526 clusters the size is FAT32, above 4086 it is FAT16, and otherwise FAT12. The
		// FAT12 branch creates no handler.
		if (clusterCount > 0xFFF6) // 0xFFF6 65526
		{
			maxSize=FAT32;
		}
		else if (clusterCount > 0xFF6)
		{
			maxSize=FileSystemType.FAT16;
			driver=new Fat16Handler(this, ROOT_DIRECTORY_OFFSET, ROOT_DIRECTORY_SECTORS,buf);
		}
		else
		{
			maxSize=FileSystemType.FAT12;
		}
		if (this.fatType==null)
		{ //only use sized label if not previously defined
			this.fatType=maxSize;
		}
		else if (this.fatType!=maxSize) throw new CorruptionException(
				"FAT label and FAT cluster count mismatch! "+this.fatType+"!="+maxSize);

		if(driver==null) throw new CorruptionException("Failed to define a fat handler: "+ clusterCount);
		// The label is read as 11 bytes, each mapped to a char from 0 to 255 and then trimmed.
		final int labelStart=this.fatType==FAT32?71:43;
		StringBuilder label=new StringBuilder(11);
		for(int i=0;i<11;i++)
		{
			label.append((char)(buf.get(labelStart+i)&0xFF));
		}
		this.label=label.toString().trim();
		// The volume serial number just before the label is the volume's key (getSize), as exFAT's FatTable sets it.
		volumeSize=buf.getInt(labelStart-4)&0xffffffffL;
		if("NO NAME".equals(this.label)) this.label=null;

		// Allocators are only built for writable volumes. They are tried as tail, cyclic over the
		// handler's total clusters, and forward from cluster 2.
		if (!readOnly2)
			{
				ArrayList allocators = new ArrayList<>(3);
				allocators.add(new TailSelector(clusterCount));
				allocators.add(new CyclicSelector(driver.getTotalClusters(), clusterCount));
				allocators.add(new ForwardSelector(2, clusterCount));
				listener = new androidx.activity.result.i_2(allocationBitmap, blockSize, allocators);
			}
	}
}
