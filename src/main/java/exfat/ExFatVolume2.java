/*
 * Mounts and serves an exFAT-style volume. sync reads the boot sector, checks sector and cluster
 * sizes, and derives the FAT and cluster-heap offsets. It then builds the FatTable driver and,
 * when the volume is writable, the cluster selectors, finds the bitmap entry in the root's first
 * cluster, and builds the root chain. listEntries walks 32-byte entry sets to create entries, and
 * linkChain records chain changes in the allocation bitmap through FatTable.writeChain. sync must
 * run first, since the other methods use driver, bitmap and caseTable.
 */
package exfat;


import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.logging.Level;

import buffers.RandomAccessSource;
import buffers.SectorDevice;
import cache.CircularBuffer;
import fat.AbstractFatFile;
import fat.ClusterRun;
import fat.CorruptionException;
import fat.ExtentList;
import fat.LogDispatcher;
import fat.RunList;
import media.metadata.ChunkedChannelReader;
import buffers.RandomAccessSource;
import selection.CyclicSelector;
import selection.ForwardSelector;
import selection.TailSelector;
import storage.file.FileSystemType;

public final class ExFatVolume2 extends ExFatVolume {
	/**
	 * Entry that sync finds in the root cluster; its contents are loaded as the allocation bitmap,
	 * and writeChain locks on it.
	 */
	public ExFatFileEntry bitmap;
	public NameHasher caseTable;

	public ExFatVolume2(long flags, int offset, RandomAccessSource scsi, boolean readOnly) {
		super(flags, offset, scsi, new OffsetFatTableView(2, new RunList()), readOnly);
		entrySize = 4;
		window = new CircularBuffer(this, 4096, 4);
	}

	@Override
	public final ArrayList listEntries(AbstractFatFile dir, ChunkedChannelReader reader) {
		ArrayList<FatEntry> dirs = new ArrayList<>(8);
		for(;;) {
			// Each pass looks at one 32-byte entry; the loop ends at the end of the data or at a
			// type byte of 0.
			if(!reader.ensureAvailable(32)) break;
			ByteBuffer buff = reader.buffer;
			int offset = buff.position();
			// The entry type.
			// TYPE_EOD        0x00
			// TYPE_VOLUME     0x83
			// TYPE_FILE       0x85
			final byte type = buff.get(offset);
			if (type == 0) {
				break;
			}
			// Types with the high bit set are in use. Other types are skipped 32 bytes at a time,
			// as are in-use types other than the two handled below.
			if(type < 0) {
				if ((type & 31) == 5) {
					// Byte 1 counts the secondary entries, so a count of 2 makes a 96-byte set
					// that is read as one entry.
					int fileEntrySize = (buff.get(offset + 1) & 255) + 1;
					fileEntrySize = fileEntrySize * 32;
					if(reader.ensureAvailable(fileEntrySize)) {
						// ensureAvailable may move the data within buff, so the offset is read
						// again.
						offset = buff.position();
						dirs.add(driver.createEntry(dir, (int) reader.getPosition(), buff, offset, fileEntrySize));
						buff.position(offset+fileEntrySize);
					} else {
						LogDispatcher.INSTANCE.log2(Level.SEVERE,
								"Buffer Underrun "+ reader.channelSize+" "+reader.getPosition()+" "+fileEntrySize, this);
						break;
					}
					continue;
				}
				// A label entry sets the volume label from its length byte at offset 1 and its
				// characters from offset 2.
				if ((type & 31) == 3 && reader.ensureAvailable(32)) {
					offset = buff.position();
					label = ExFatFileEntry.readName(buff.get(offset + 1) & 255, offset + 2, buff);
				}
			}
			buff.position(offset+32);
		}
		return dirs;
	}

	@Override
	public final void applyBitmapBuffer(int start, int length, ByteBuffer buf) {}

	@Override
	public final void preallocate(long clusters) {
		((FatTable)driver).flushChain();
	}

	@Override
	public final void linkChain(FatEntry entry, ExtentList attrOld, ExtentList attrNew) throws IOException {

		if(((ExFatFileEntry)entry).flagged) {
			// A flagged entry has no old chain to unlink
			attrOld = new ExtentList(ClusterRun.EMPTY);
		}

		super.linkChain(entry, attrOld, attrNew);
		// A file emptied and written again has a new chain, and the old one is freed above: every
		// new cluster is marked.
		if(attrOld.extents.length > 0 && attrNew.extents.length > 0
				&& attrOld.extents[0].getStart() != attrNew.extents[0].getStart()) {
			attrOld = new ExtentList(ClusterRun.EMPTY);
		}
		ClusterRun[] runs;
		// Overlap
		boolean grow = attrNew.totalLength() > attrOld.totalLength();
		ArrayList<ClusterRun> workingSet;
		if(grow) {
			runs = attrNew.getExtents();
			ClusterRun[] old = attrOld.getExtents();
			workingSet = new ArrayList<>(runs.length - old.length + 1);
			ClusterRun.mergeRuns(runs, old, workingSet);
		} else {
			runs = attrOld.getExtents();
			ClusterRun[] old = attrNew.getExtents();
			workingSet = new ArrayList<>(runs.length - old.length + 1);
			ClusterRun.mergeRuns(runs, old, workingSet);
		}
		((FatTable) driver).writeChain(workingSet, grow);
		ExFatFileEntry entry2 = (ExFatFileEntry) entry;
		// After linking, the entry is no longer flagged as contiguous and has a secondary count of
		// 1.
		entry2.flagged = false;
		entry2.secondaryCount = 1;
	}

	@Override
	public final FileSystemType getVolume() {
		return FileSystemType.EXFAT;
	}

	@Override
	public final void sync() throws IOException {
		final ByteBuffer buf = readBootSector();

		// Byte 108 is a power-of-two shift for the sector size, so 9 gives 512; only 512 to 4096
		// are accepted.
		mountFlags = (1 << (buf.get(108) & 0xFF));
		if(mountFlags > 4096 || mountFlags < 512) {
			throw new CorruptionException("logicalSectorSize out of range: "+mountFlags);
		}
		int clusterSize = (1 << (buf.get(109) & 0xFF));
		// Byte 109 shifts the sectors per cluster, so shifts of 9 and 3 give 4096-byte clusters.
		blockSize = clusterSize * mountFlags;
		// Check clusterBytes is in the correct range (up to 32M)
		if(blockSize < mountFlags || blockSize > (1<<25)) {
			throw new CorruptionException("clusterBytes out of range: "+blockSize+" ("+mountFlags+"-"+(1<<25)+")");
		}
		totalBytes = buf.getLong(72);
		// Byte 110 is the FAT count; a negative byte is rejected.
		flags = buf.get(110);
		if(flags < 0) {
			throw new CorruptionException("numberOfFats out of range: "+flags);
		}
		clusterOffsets = new int[flags];

		// Subtracts two clusters so that cluster n lies at regionOffset + n * blockSize. With a
		// 4096-byte heap offset and 4096-byte clusters, cluster 2 sits at byte 4096.
		regionOffset = sectorsToBytes(buf.getInt(88), mountFlags, "clusterHeapOffset") - blockSize * 2;
		// ClusterCount clusters, numbered from 2: the last one is ClusterCount + 1.
		lastCluster = buf.getInt(92) + 1;
		int fatOffset;
		fatOffset = sectorsToBytes(buf.getInt(84), mountFlags, "fatLength");

		fatSize = fatOffset;
		fatOffset = sectorsToBytes(buf.getInt(80), mountFlags, "fatOffset");
		// FAT i starts at fatOffset + i * fatSize. The sum is done in long so that an offset past
		// Integer.MAX_VALUE is reported rather than wrapped.
		for(int i = 0; i < this.flags; i++) {
			long fatStart = (long) fatOffset + (long) fatSize * i;
			if(fatStart > Integer.MAX_VALUE) {
				throw new CorruptionException("fat "+i+" offset out of range: "+fatStart);
			}
			clusterOffsets[i] = (int) fatStart;
		}
		// A NullNameHasher is installed as the shared instance if none is set, and this volume
		// uses whatever NameHasher.instance holds.
		if(NameHasher.instance == null) {
			NameHasher.instance = new NullNameHasher();
		}
		caseTable = NameHasher.instance;
		driver = new FatTable(this, buf);
		// Cluster selectors are built only for a writable volume, and each is bounded by
		// lastCluster + 1.
		if(!readOnly2) {
			ArrayList listeners = new ArrayList<>(3);
			listeners.add(new TailSelector(lastCluster + 1));
			listeners.add(new CyclicSelector(driver.getTotalClusters(), lastCluster + 1));
			listeners.add(new ForwardSelector(2, lastCluster + 1));
			listener = new androidx.activity.result.i_2(allocationBitmap, blockSize, listeners);
		}

		final RandomAccessSource scsi1 = backingSource;
		ByteBuffer data = SectorDevice.allocateBuffer(blockSize, scsi1.isReadOnly());
		int firstCluster = driver.getRoot().getCachedLength();
		// The root's start cluster must lie between 2 and lastCluster.
		if(firstCluster < 2 || firstCluster > (long) lastCluster) {
			throw new CorruptionException("firstClusterOfRootDirectory out of range: "+firstCluster);
		}
		long rootDirOffset = totalLength + regionOffset + (long) firstCluster * blockSize;
		scsi1.truncate(rootDirOffset);
		// The root's first cluster is read as one block into data and flipped for parsing.
		scsi1.read(data, rootDirOffset);
		data.flip();

		// The search covers the whole first cluster; if nothing matches, the volume cannot be
		// mounted.
		final int offset1 = ExFatFileEntry.findEntry(data, (byte) 1, 0, 0, data.capacity());
		if(offset1 < 0) throw new CorruptionException("Failed to find Bitmap Allocation in first cluster!");
		bitmap = new ExFatFileEntry(data, offset1, this);
		ExFatFileEntry rootEntry = (ExFatFileEntry) driver.getRoot();
		// The root's extents are built last, after driver and bitmap are set.
		rootEntry.setAttributes(buildChain(rootEntry));
	}

	@Override
	public final boolean isOpen() {
		return false;
	}

	private static int sectorsToBytes(int sectors, int sectorSize, String field) throws CorruptionException {
		// Multiplies in long and rejects results that are negative or above Integer.MAX_VALUE; for
		// example, 8388608 sectors of 512 bytes is 2^32 and throws.
		long bytes = (long) sectors * sectorSize;
		if(bytes < 0 || bytes > Integer.MAX_VALUE) {
			throw new CorruptionException(field+" out of range: "+sectors);
		}
		return (int) bytes;
	}
}
