/*
 * While the attribute is open, its data lives in volume clusters tracked by the inherited run
 * list, and size holds the logical length. The constructor copies resident data into one
 * contiguous run. flush, holding the FileRecord's lock, first calls truncate to release clusters
 * past size. It then either copies the data back into the resident attribute, setting dirty, or
 * lets allocate rewrite the record's fragments, and finally applies the RunChange returned. close
 * flushes and, when the data went back resident, frees every cluster.
 */
package ntfs;

import buffers.ClusterRunSource;
import buffers.SectorDevice;
import buffers.WritableClusterSource;
import fat.ClusterRun;
import fat.CorruptionException;
import fat.ExtentSource;
import fat.OpenMode;
import runs.RunChange;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Cluster-backed data of an NTFS attribute. On flush the data is written back to the
 * <code>FileRecord</code>, either into a resident attribute when it fits or as run lists
 * in non-resident fragments.
 */
public class NtfsResidentAttribute extends ClusterRunSource implements WritableClusterSource {
    public final FileRecord cache;
    public final int typeCode;
    public final String name;

    public long size;
    public boolean dirty;

    public NtfsResidentAttribute(Volume volume, FileRecord cache, int typeCode, String name,
                          ExtentSource source) {
        super(volume, source.getExtents(), volume.totalLength);
        try {
            this.cache = cache;
            this.typeCode = typeCode;
            this.name = name;
            // Resident data keeps its exact length, while a non-resident length goes through
            // constrainLength first.
            this.size = source instanceof ResidentAttribute ? source.getTotalLength() : constrainLength(source.getTotalLength());
            // Resident bytes are copied into newly allocated clusters so that all reads and writes
            // use the run list. An empty resident attribute allocates nothing.
            if (source instanceof ResidentAttribute && size > 0) {
                flushTo(size);
                // The whole resident buffer is written at one position, so exactly one run is
                // accepted.
                if (clusterRuns.length != 1) {
                    throw new CorruptionException("Could not allocate contiguous run for resident attribute: " + clusterRuns.length);
                }

                ResidentAttribute residentAttr = (ResidentAttribute)source;
                setPosition2(0);
                ((Volume)this.source).backingSource.writeTo(residentAttr.getData(), position, OpenMode.WRITE);
            }
        } catch (Throwable thrown) {
            // Any Throwable, checked ones included, is rethrown unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final long length() {
        return size;
    }

    @Override
    public final void close() {
        flush();

        if (dirty) {
            // The list is taken before setRuns empties the run list; otherwise the clusters to
            // free would be lost.
            List<ClusterRun> clusterRuns = Arrays.<ClusterRun>asList(this.clusterRuns);
            setRuns(ClusterRun.EMPTY, ((Volume)this.source).blockSize, false);
       
            Volume vol = (Volume)this.source;
            vol.beginUpdate();
            vol.clusterAllocator.freeClusters(clusterRuns);
        }
    }

    @Override
    public final void extend(long newSize) {
        // Only the logical size changes here; clusters follow later through flushTo, or through
        // truncate in flush.
        size = newSize;
    }

    @Override
    public final void flushTo(long newLength) {
        Volume vol = (Volume)this.source;
        vol.beginUpdate();
        vol.clusterAllocator.resize(this, newLength);
    }

    public void flush() {
    	RunChange newRunList = null; 
		// Locking the FileRecord keeps the lookup, removal and re-adding of this attribute's
		// fragments together against other code that locks the same record.
		synchronized (cache) {
            ArrayList<Attribute> existingAttributes = cache.findAllNamedAttributes(typeCode, name, (IoContext)this.source);
            truncate(existingAttributes);

            // Once the record holds the attribute non-resident, the data never moves back;
            // allocate only rewrites the run lists.
            if (!(existingAttributes.get(0) instanceof ResidentAttribute)) {
        		newRunList = allocate(existingAttributes);
        	} else if (clusterRuns.length > 0 || size == 0) {
        		ResidentAttribute resident = (ResidentAttribute) existingAttributes.get(0);
        		// set when the data fits back into the resident attribute
        		dirty = size < ((Volume)this.source).recordSize && size < cache.freeSpaceFor(resident, (Volume)this.source) - resident.getHeaderSize() - 32;
        		// Example: with 1024-byte records, 600 bytes free and a 24-byte header, only sizes
        		// below 544 (600 - 24 - 32) are copied back. Larger data goes non-resident through
        		// allocate.
        		if (dirty) {
        			ByteBuffer temp, buf;
        			int len = (int)size;
        			// Room for len bytes is made in the resident attribute before its data buffer
        			// is fetched and filled.
        			resident.ensureCapacity(len);
        			temp = resident.getData();
        			buf = ByteBuffer.allocate(len);
        			// With len 0 no read is issued; flip then leaves an empty buffer, and put
        			// copies nothing.
        			if (len > 0) {
        				setPosition2(0);
        				((Volume)this.source).backingSource.read(buf, position);
        			}
        			buf.flip();
        			temp.put(buf);
        		} else {
        			newRunList = allocate(existingAttributes);
        		}
        	}
        }
        // Run changes are applied after the lock is released. For a change that does not shrink,
        // its runs are also handed to freeClusters after being applied.
        if (newRunList != null) {
       		if (newRunList.shrinks) {
    			((Volume)this.source).applyRuns(newRunList.runs, true);
    		} else {
    			Volume ntfsVolSrc = (Volume)this.source;
    			ntfsVolSrc.applyRuns(newRunList.runs, false);
    	        ntfsVolSrc.beginUpdate();
    	        ntfsVolSrc.clusterAllocator.freeClusters(newRunList.runs);
            }
        }

    }

    /**
     * Adds an empty resident attribute with the given id to the file record.
     * @param attributeId
     */
    public void writeIndexEntry(short attributeId) {
        ResidentAttribute newAttr = ResidentAttribute.create(typeCode, name, attributeId, 0);
        cache.addAttribute(newAttr);
    }

    /**
     * Rebuilds the fragments when the cluster total in memory (clusterRuns) differs from the total
     * recorded in the fragments, and returns the RunChange for the difference. When the totals
     * match it returns null and only updates the data size.
     */
    public final RunChange allocate(ArrayList<Attribute> oldAttributeFragments) {
		RunChange runChange = null;
		ArrayList<ClusterRun> runChangeRuns;
		ClusterRun[] oldExtents = clusterRuns;
		ExtentSource newFragments = CompositeDataStream.merge(oldAttributeFragments);
		ClusterRun[] newExtents = newFragments.getExtents();
		long oldRunsLength = ClusterRun.sumLengths(oldExtents);
		long newRunsLength = ClusterRun.sumLengths(newExtents);
		// With more clusters in memory than recorded, the recorded runs are taken as a prefix of
		// clusterRuns, and the change lists the growth of the last shared run plus every later
		// run. Example: recorded [(100,4)] and in memory [(100,6),(200,3)] give [(104,2),(200,3)].
		if (oldRunsLength > newRunsLength) {
			runChange = new RunChange();
			int i = newExtents.length;
			runChangeRuns = runChange.runs;
			if (i != 0) {
				i--;
				ClusterRun newLastRun = newExtents[i];
				ClusterRun oldRun = oldExtents[i];
				long lengthChanges = oldRun.getLength() - newLastRun.getLength();
				if (lengthChanges > 0L) {
						runChangeRuns.add(new ClusterRun(newLastRun.getStart() + newLastRun.getLength(), lengthChanges));
				} else {
					// A shared last run that is longer on record than in memory breaks the prefix
					// assumption, so it is rejected.
					if (lengthChanges < 0L) {
	                    throw new RuntimeException("ClusterRun smaller on allocate");
					}
				}
				i++;
			}
			for (; i < oldExtents.length; i++) {
				runChangeRuns.add(oldExtents[i]);
			}			
		} else if (oldRunsLength != newRunsLength) {
				// With fewer clusters in memory than recorded, ClusterRun.mergeRuns fills the
				// change from both lists.
				runChange = new RunChange(newExtents.length - oldExtents.length + 1, 0);
				runChangeRuns = runChange.runs;
				ClusterRun.mergeRuns(newExtents, oldExtents, runChangeRuns);
		}
        if (runChange != null) {
            ArrayDeque<Short> usedAttributeIds = new ArrayDeque<Short>(oldAttributeFragments.size());

            // Fragments are removed last-first and their ids queued, so the rewritten fragments
            // reuse those ids before any new id is allocated.
            while (!oldAttributeFragments.isEmpty()) {
                Attribute fragment = oldAttributeFragments.remove(oldAttributeFragments.size() - 1);
                usedAttributeIds.add(fragment.getId());
                cache.removeAttribute(fragment);
            }

            if (oldExtents.length == 0) {

                // No clusters left: the fragments are replaced by an empty attribute.
                writeIndexEntry(usedAttributeIds.poll());
            } else {
                int recordSize = ((Volume)this.source).recordSize;
                // The bytes a fragment's run list may use are the record size minus 8 and
                // alignedLength, less an attribute header of 64 bytes plus the UTF-16 name rounded
                // up to 8. A 4-character name gives 64 + 8 = 72.
                int maxRunBytes = recordSize - 8 - FileRecord.alignedLength(recordSize);
                int attrSize = (name != null) ? (64 + name.length() * 2 + 7 & ~7) : 64;
                int runBytes = maxRunBytes - attrSize;
                // The smallest encoded run is 3 bytes, so maxRuns only sizes the list; the byte
                // check below decides where fragments split.
                int maxRuns = runBytes / 3;

                List<ClusterRun> clusterRuns = Arrays.<ClusterRun>asList(oldExtents);
                ArrayDeque<ClusterRun> clusterRunQueue = new ArrayDeque<ClusterRun>(clusterRuns);

                MftRecord firstFragment = null;
                long fragmentVcn = 0;
                // Each pass builds one fragment holding as many queued runs as fit in runBytes,
                // and leftover runs start the next fragment.
                while (!clusterRunQueue.isEmpty()) {
                    short newId;
                    if (usedAttributeIds.isEmpty()) {
                        newId = cache.allocateAttributeId();
                    } else {
                        newId = usedAttributeIds.poll();
                    }

                    MftRecord newFragment;
                    {
                        int count = typeCode;
                        String name0 = name;
                        int numRuns = Math.min(clusterRunQueue.size(), maxRuns);
                        ArrayList<ByteBuffer> runSet = new ArrayList<ByteBuffer>(numRuns);

                        // LCN deltas restart from 0 in each fragment, so a fragment's first run
                        // stores an absolute cluster number.
                        long maxLcn = 0;
                        long setTotalSize = 0;
                        int stateSize = 1;
                        while (true) {
                            ClusterRun currentRun = clusterRunQueue.peek();
                            if (currentRun == null) {
                                break;
                            }

                            long lcnDelta = currentRun.getStart() - maxLcn;

                            long len = currentRun.getLength();
                            byte lenSize = 1;
                            // Counts the bytes of a signed little-endian value. A length of 200
                            // needs 2 bytes, because one signed byte only reaches 127.
                            while (len > 127 || len < -128) {
                                len >>= 8;
                                ++lenSize;
                            }

                            long lcn = lcnDelta;
                            byte lcnSize = 1;
                            while (lcn > 127 || lcn < -128) {
                                lcn >>= 8;
                                ++lcnSize;
                            }

                            // stateSize starts at 1 for the terminating zero byte and grows by the
                            // header, length and delta bytes of each accepted run.
                            int newStateSize = stateSize + lenSize + 1 + lcnSize;
                            if (newStateSize > runBytes) {
                                break;
                            }

                            setTotalSize += currentRun.getLength();
                            clusterRunQueue.poll();

                            // header byte (LCN size << 4 | length size), then length and LCN delta, little endian
                            ByteBuffer buffer = SectorDevice.allocateBuffer(lenSize + 1 + lcnSize, false);

                            ByteBuffer temp = buffer;
                            // Example: a run starting at 5000 after a start of 0, with length 200,
                            // encodes as 22 C8 00 88 13.
                            temp.put((byte) (lcnSize << 4 | lenSize));

                            len = currentRun.getLength();
                            while (lenSize > 0) {
                                temp.put((byte) len);
                                --lenSize;
                                len >>= 8;
                            }

                            while (lcnSize > 0) {
                                temp.put((byte)(int) lcnDelta);
                                --lcnSize;
                                lcnDelta >>= 8;
                            }

                            maxLcn = currentRun.getStart();
                            runSet.add(buffer);
                            stateSize = newStateSize;
                        }

                        // terminating zero byte of the run list
                        runSet.add(ByteBuffer.allocate(1));

                        newFragment = MftRecord.create(count, name0, newId, fragmentVcn, runSet, setTotalSize, stateSize);
                        cache.addAttribute(newFragment);
                    }

                    // The next fragment's starting VCN is one past the long at offset 24 of the
                    // fragment just created.
                    fragmentVcn = newFragment.buffer.getLong(24) + 1;

                    if (firstFragment == null) {
                        firstFragment = newFragment;
                    }
                }

                // Allocated bytes, for example 10 clusters of 4096 = 40960, are stored at offset
                // 40 of the first fragment only, which also receives the data size.
                long allocated = ClusterRun.sumLengths(oldExtents) * this.source.blockSize;

                ByteBuffer firstFragTemp = firstFragment.buffer;
                firstFragTemp.putLong(5 * Long.BYTES, allocated);

                firstFragment.markDirty((byte)1);

                firstFragment.setDataSize(size);
            }
            return runChange;
        }

        // With equal totals no fragment is rewritten, and only the first fragment's data size is
        // updated.
        ArrayList<MftRecord> fragments = new ArrayList<MftRecord>(oldAttributeFragments.size());
        CompositeDataStream.collectFragments(oldAttributeFragments, fragments);

        fragments.get(0).setDataSize(size);

        return runChange;
    }

    /**
     * Keeps the ceiling of size in blocks; for example, size 10000 with 4096-byte blocks keeps 3.
     * Nothing happens unless that count is below the current run total.
     */
    public final void truncate(ArrayList<Attribute> attributes) {
        long newSize = size;
        long newSectors = (newSize + this.source.blockSize - 1) / this.source.blockSize;

        long oldSectors = ClusterRun.sumLengths(clusterRuns);
        if (newSectors < oldSectors) {
            Volume vol = (Volume)this.source;

            ExtentSource newFragments = CompositeDataStream.merge(attributes);
            ClusterRun[] newRuns = newFragments.getExtents();

            ClusterRun[] allRuns = clusterRuns;
            ClusterRun[] newRunList;
            if (newSectors == 0) {
                newRunList = ClusterRun.EMPTY;
            } else if (newSectors == ClusterRun.sumLengths(allRuns)) {
                newRunList = allRuns;
            } else {
                // Walks the runs while consuming newSectors. For example, runs [(100,2),(300,4)]
                // cut to 3 blocks become [(100,2),(300,1)].
                int last = 0;
                while (true) {
                    if (newSectors <= 0) {
                        newRunList = Arrays.copyOf(allRuns, last);
                        break;
                    }

                    long len = allRuns[last].getLength();
                    if (newSectors == len) {
                        newRunList = Arrays.copyOf(allRuns, last + 1);
                        break;
                    }

                    if (newSectors < len) {
                        newRunList = Arrays.copyOf(allRuns, last + 1);
                        newRunList[last] = new ClusterRun(allRuns[last].getStart(), newSectors);
                        break;
                    }
                    newSectors -= len;
                    ++last;
                }
            }

            // Clusters still listed in the file record are not freed here. Only what lies beyond
            // the longer of the cut list and the recorded runs is released.
            if (oldSectors > ClusterRun.sumLengths(newRuns)) {
                ClusterRun[] oldRuns = clusterRuns;
                ClusterRun[] keptRuns = ClusterRun.sumLengths(newRunList) > ClusterRun.sumLengths(newRuns) ? newRunList : newRuns;

                ArrayList<ClusterRun> toFree = new ArrayList<ClusterRun>(oldRuns.length - keptRuns.length + 1);
                ClusterRun.mergeRuns(oldRuns, keptRuns, toFree);

                vol.beginUpdate();
                vol.clusterAllocator.freeClusters(toFree);
            }

            setRuns(newRunList, ((Volume)this.source).blockSize, false);
        }
    }

    /**
     * The unchecked cast to T lets a checked Throwable leave without being declared; the return
     * type only lets callers write throw sneakyThrow(...).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
