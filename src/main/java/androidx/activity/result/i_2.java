/*
 * Allocates clusters to a file's run list when a flush needs more room, taking them from a shared
 * allocation map. onFlush works out how many clusters are missing, asks each selector in turn for
 * free runs, and marks each run used in the map as soon as it is taken. If the selectors cannot
 * cover the need, it frees every run taken in that call and fails. FreeView lets the selectors
 * read and change the same map with set meaning free, so both sides always agree.
 */
package androidx.activity.result;

import buffers.ClusterRunSource;
import fat.ClusterRun;
import fat.RunSetOps;
import selection.RangeSelector;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's own cluster allocator under a minified name. A set bit of the allocation map is a
 * used cluster; the selectors search a view in which set means free, in the order given.
 */
public final class i_2 {
    public final RunSetOps bitmap;
    public final int clusterBytes;
    public final List<RangeSelector> selectors;
    /**
     * A view over bitmap, not a copy: any bit set or cleared in bitmap shows up here at once,
     * inverted.
     */
    public final RunSetOps free;

    public i_2(RunSetOps bitmap, int clusterBytes, List<RangeSelector> selectors) {
        this.bitmap = bitmap;
        this.clusterBytes = clusterBytes;
        this.selectors = selectors;
        this.free = new FreeView(bitmap);
    }

    /**
     * Gives the source enough clusters to hold offset bytes.
     */
    public void onFlush(ClusterRunSource source, long offset) throws IOException {
        // Rounds offset up to whole clusters, then subtracts the clusters the source already
        // holds. For example, with clusterBytes 4096 and offset 10000, (10000 + 4095) / 4096 = 3;
        // if the source holds 1 cluster, needed is 2.
        long needed = (offset + clusterBytes - 1) / clusterBytes - ClusterRun.sumLengths(source.clusterRuns);
        if (needed <= 0) {
            return;
        }
        ArrayList<ClusterRun> ranges = new ArrayList<>();
        // Holds the map's monitor while it searches, marks and undoes runs, so other code that
        // locks the same map never sees runs half taken.
        synchronized (bitmap) {
            for (RangeSelector selector : selectors) {
                while (needed > 0) {
                    int before = ranges.size();
                    selector.addRanges(free, source, (int) needed, ranges);
                    // This selector found nothing more, so the loop moves on to the next selector.
                    if (ranges.size() == before) {
                        break;
                    }
                    for (int i = before; i < ranges.size(); i++) {
                        ClusterRun run = ranges.get(i);
                        // A selector may return a longer run than asked for. Cutting it to needed
                        // keeps the file from taking clusters it will not use.
                        if (run.getLength() > needed) {
                            run.length = (int) needed;
                        }
                        // Marking the run used at once hides it from free, so the next addRanges
                        // call cannot hand out the same clusters again.
                        bitmap.setRange(run.start, (int) run.getEnd(), true);
                        needed -= run.getLength();
                    }
                }
            }
            // Every selector is spent and clusters are still missing. All runs taken in this call
            // are cleared again, so a failed flush leaves the map as it found it.
            if (needed > 0) {
                for (ClusterRun run : ranges) {
                    bitmap.setRange(run.start, (int) run.getEnd(), false);
                }
                throw new IOException("Disk Full");
            }
        }
        // Runs are added to the source only after the allocation has fully succeeded.
        source.appendRuns(ranges);
    }

    /**
     * The allocation map seen the other way round: set means free.
     */
    static final class FreeView implements RunSetOps {
        final RunSetOps used;

        FreeView(RunSetOps used) {
            this.used = used;
        }

        @Override
        public int nextClear(int fromIndex) {
            return used.nextSet(fromIndex);
        }

        @Override
        public int nextSet(int fromIndex) {
            return used.nextClear(fromIndex);
        }

        /**
         * Walks the free gaps between used bits and returns the first gap of at least runLength
         * bits, or -1. With bits 0-3 and 6 used and endBit 16, runLength 3: the gap 4-5 is too
         * short, then 7 up to the clamp of 16 is long enough, so it returns 7.
         */
        @Override
        public int findSetRun(int startBit, int endBit, int runLength) {
            int start = startBit;
            while (start < endBit) {
                int s = used.nextClear(start);
                if (s < 0 || s >= endBit) {
                    return -1;
                }
                int e = used.nextSet(s);
                // A gap that reaches past endBit, or has no used bit after it, is counted only up
                // to endBit.
                if (e < 0 || e > endBit) {
                    e = endBit;
                }
                if (e - s >= runLength) {
                    return s;
                }
                start = e;
            }
            return -1;
        }

        @Override
        public boolean isEmpty() {
            return used.isEmpty();
        }

        @Override
        public int cardinality() {
            // Counts the free bits within the map's length: the used length minus the used bits.
            return used.length() - used.cardinality();
        }

        @Override
        public int length() {
            return used.length();
        }

        @Override
        public int readInto(ByteBuffer buffer) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setRange(int start, int end, boolean b) {
            // Inverts b, so marking a range free here clears it in the used map.
            used.setRange(start, end, !b);
        }

        @Override
        public void truncate(int numBits) {
            used.truncate(numBits);
        }
    }
}
