/*
 * Acts as the FatStore for an ExFatVolume2. It reads the root cluster and a cluster count from the
 * boot sector, loads the allocation bitmap on first use, and reports free space. It also builds
 * extent lists for entries, including contiguous flagged files, and writes run changes into the
 * bitmap file. The bitmap must be filled by flushChain before it is counted, and getFreeSpace
 * calls flushChain itself.
 */
package exfat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.spi.AbstractInterruptibleChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import buffers.ChannelAdapter;
import fat.AbstractFatFile;
import fat.ClusterRun;
import fat.ExtentList;
import fat.OpenMode;

public final class FatTable implements FatStore {

	public final ExFatVolume2 volume;
	public final FatRootDirectory root;

	public FatTable(ExFatVolume2 src, ByteBuffer buf) {
		volume = src;

		// Offset 96 holds the root's first cluster; offset 100 is read as an unsigned 32-bit value
		// into volumeSize.
		int clusterStart = buf.getInt(96);
		root = new FatRootDirectory(src, clusterStart);
		int clusterSize = buf.getInt(100);
		src.volumeSize = ((long) clusterSize) & 0xFFFFFFFFL;
	}

	@Override
	public final FatEntry getRoot() {
		return root;
	}

	@Override
	public final void flush() {}

	public final void flushChain() {
		synchronized(volume.allocationBitmap) {
			// The bitmap is loaded only once, while it is still empty, and is then cut to
			// lastCluster + 1 bits.
			if(volume.allocationBitmap.isEmpty()){
				ExFatVolume2 volume = this.volume;
				((OffsetFatTableView)volume.allocationBitmap).fatTable
						.load(volume.bitmap.openChannel(OpenMode.READ),
								volume.backingSource.getBlockSize());
				volume.allocationBitmap.truncate(volume.lastCluster + 1);
			}
		}
	}

	@Override
	public final long getFreeSpace() {
		flushChain();
		ExFatVolume2 volume = this.volume;
		// Unset bits are free clusters: 1000 bits with 400 set and 4096-byte clusters give 2457600
		// bytes.
		long freeClusters = volume.allocationBitmap.length() - volume.allocationBitmap.cardinality();
		// Free clusters to free bytes
		return (freeClusters & 0xFFFFFFFFL) * volume.blockSize;
	}

	@Override
	public final ExtentList getAttributes(FatEntry entry) {
		final ExFatFileEntry exfatEntry = (ExFatFileEntry) entry;
		ExtentList attributes; // return value
		if(exfatEntry.flagged){
			// Flagged will use continuous BAT
			attributes = new ExtentList(new ClusterRun[]{new ClusterRun(entry.getCachedLength(), 
					(int) ((entry.getLength()+volume.blockSize-1)/volume.blockSize))});
		}else{
			attributes = volume.buildChain(exfatEntry);
			// Without a ready case table, the chain is returned unchecked.
			if(!volume.caseTable.isReady()) return attributes;
			long attributesLength = attributes.totalLength();
			long fileClusters = (exfatEntry.dataLength + volume.blockSize - 1) / volume.blockSize;
			if(volume.bitmap != null && fileClusters != attributesLength) {
				int nextSet = volume.allocationBitmap.nextSet(exfatEntry.getCachedLength());
				// The chain disagrees with the bitmap: treat the file as contiguous
				if(nextSet > attributesLength || nextSet < 0 && nextSet > -10) {
					exfatEntry.flagged = true;
					attributes = new ExtentList(new ClusterRun[]{new ClusterRun(entry.getCachedLength(),
							fileClusters)});
				}
			}
		}
		return attributes;
	}

	@Override
	public final int getBytesPerCluster() {
		return -1;
	}

	@Override
	public final FatEntry createEntry(AbstractFatFile parent, int inode, ByteBuffer buf, int start, int len) {
		return new ExFatFileEntry(parent, inode, buf, start, len, volume, volume.caseTable);
	}

	@Override
	public final FatEntry findEntry(AbstractFatFile parent, String child) {
		return new ExFatFileEntry(parent, child, volume);
	}

	@Override
	public final int getTotalClusters() {
		return 8;
	}

	@Override
	public final void writeAttributes(ExtentList runs) throws IOException {
		writeChain(Arrays.asList(runs.getExtents()), false);
	}

	public final void writeChain(List<ClusterRun> list, boolean shift) throws IOException {
		synchronized(volume.bitmap) {
			ArrayList<ClusterRun> runs = new ArrayList<>(list.size());
			// Batch Requests
			for (ClusterRun run : list) {
				// Bit 0 of the bitmap is cluster 2, so run starts are shifted down by 2: a run at
				// cluster 5 starts at bit 3.
				runs.add(new ClusterRun(run.getStart() - 2, run.getLength()));
			}
			// The channel is closed in finally even if rewriting fails, and all of this happens
			// under the bitmap entry's lock.
			AbstractInterruptibleChannel out = volume.checkChannelAccess(volume.bitmap, OpenMode.WRITE_SYSTEM);
			try {
				volume.rewriteRuns(runs, shift, (ChannelAdapter) out);
			} finally {
				out.close();
			}
		}
	}
}
