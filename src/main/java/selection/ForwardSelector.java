/*
 * Adds runs of set positions from start up to the exclusive end, splitting and capping them so
 * their lengths total at most limit. start never moves, so every call scans from the same place.
 */
package selection;

import fat.ClusterRun;
import fat.RunSetOps;
import buffers.ClusterRunSource;

import java.util.ArrayList;

public final class ForwardSelector extends RangeSelector {
    public final int start;

    @Override // selection.RangeSelector
    public final void addRanges(RunSetOps bitSet, ClusterRunSource clusterRunSource, int limit, ArrayList ranges) {
        int nextSet = bitSet.nextSet(this.start);
        while (true) {
            int stop = super.end;
            if (nextSet >= stop || nextSet == -1) {
                return;
            }
            // A run ends at the first clear position or at end, whichever comes first.
            int nextClear = bitSet.nextClear(nextSet + 1);
            if (nextClear < 0 || nextClear > stop) {
                nextClear = stop;
            }
            // Example: set 4..9 and 12..20, start 0, end 32, limit 10: adds (4, 6), leaving 4,
            // then (12, 4), and returns at limit 0.
            int length = Math.min(nextClear - nextSet, limit);
            limit -= length;
            ranges.add(new ClusterRun(nextSet, length));
            if (limit == 0) {
                return;
            }
            nextSet = bitSet.nextSet(nextSet + length + 1);
        }
    }

    @Override
    public final String toString() {
        return ForwardSelector.class.getSimpleName() + " 0x" + Integer.toHexString(this.start) + " - 0x" + Integer.toHexString(super.end);
    }

    public ForwardSelector(int start, int end) {
        super(end);
        this.start = start;
    }
}
