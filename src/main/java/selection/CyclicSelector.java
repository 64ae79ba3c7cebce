/*
 * Picks one run of set positions per call, continuing from a cursor that cycles through the range
 * from start to end. The run length comes either from the limit or, when the source is
 * PrefetchAware and enabled, from the source's current run lengths.
 */
package selection;

import fat.ClusterRun;
import fat.RunSetOps;
import buffers.ClusterRunSource;

import java.util.ArrayList;

public final class CyclicSelector extends RangeSelector {
    public int cursor;
    public final int start;

    @Override // selection.RangeSelector
    public final void addRanges(RunSetOps bitSet, ClusterRunSource clusterRunSource, int limit, ArrayList ranges) {
        int runLength;
        // Example: run lengths summing to 10 with limit 8 give (10 + 8 + 1) / 2 = 9. A sum of 40
        // gives 24, capped at 16.
        if ((clusterRunSource instanceof PrefetchAware) && ((PrefetchAware) clusterRunSource).isEnabled()) {
            runLength = (int) Math.min((ClusterRun.sumLengths(clusterRunSource.clusterRuns) + limit + 1L) / 2L, 16L);
        } else {
            runLength = limit;
        }
        // Search from the cursor to the end, then wrap around to the start.
        int found = bitSet.findSetRun(this.cursor, this.end, runLength);
        if (found == -1) {
            found = bitSet.findSetRun(this.start, this.cursor, runLength);
        }
        // With no run found in either half, ranges and cursor stay unchanged.
        if (found == -1) {
            return;
        }
        int next = found + runLength;
        int stop = this.end;
        int first = this.start;
        // Example: start 0x10, end 0x100, a run found at 0xF8 with length 8 gives next = 0x100,
        // which reaches end, so the cursor wraps to 0x10.
        this.cursor = next >= stop ? first : next;
        ranges.add(new ClusterRun(found, runLength));
    }

    @Override
    public final String toString() {
        return CyclicSelector.class.getSimpleName() + " 0x" + Integer.toHexString(this.start) + " - 0x" + Integer.toHexString(super.end);
    }

    public CyclicSelector(int start, int end) {
        super(end);
        this.start = start;
        this.cursor = start;
    }
}
