package selection;

import fat.ClusterRun;
import fat.RunSetOps;
import buffers.ClusterRunSource;

import java.util.ArrayList;

/**
 * Grows the source's last run in place, adding at most one range that starts where that run ends
 * and stays below end and within limit.
 */
public final class TailSelector extends RangeSelector {
    // Extends from the end of the last run up to the next clear position.
    @Override // selection.RangeSelector
    public final void addRanges(RunSetOps runSetOps, ClusterRunSource clusterRunSource, int limit, ArrayList ranges) {
        ClusterRun[] runs = clusterRunSource.clusterRuns;
        // A source with no runs has no tail to extend.
        if (runs.length == 0) {
            return;
        }
        int tail = (int) runs[runs.length - 1].getEnd();
        int stop = this.end;
        if (tail < stop) {
            int nextClear = runSetOps.nextClear(tail);
            if (nextClear == -1 || nextClear > stop) {
                nextClear = stop;
            }
            // Example: last run ending at 0x40, next clear at 0x48, end 0x100 and limit 4 add
            // (0x40, 4). If position 0x40 itself is clear, nothing is added.
            if (nextClear != tail) {
                ranges.add(new ClusterRun(tail, Math.min(nextClear - tail, limit)));
            }
        }
    }

    public TailSelector(int end) {
        super(end);
    }
}
