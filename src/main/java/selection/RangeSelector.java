/*
 * Base for strategies that append ClusterRun ranges found in a set of positions; end is the
 * exclusive upper bound each subclass stops at.
 */
package selection;

import fat.RunSetOps;
import buffers.ClusterRunSource;

import java.util.ArrayList;

public abstract class RangeSelector {
    public final int end;

    public RangeSelector(int end) {
        this.end = end;
    }

    public abstract void addRanges(RunSetOps runSetOps, ClusterRunSource clusterRunSource, int limit, ArrayList ranges);
}
