/*
 * A cluster-run source with a caller-given length, clamped at construction to the bytes its runs
 * cover.
 */
package buffers;

import fat.ClusterRun;
import fat.ExtentList;

public class ConstrainedClusterRunSource extends ClusterRunSource {
    public final long length;

    public ConstrainedClusterRunSource(SectorDevice disk, long startOffset, ExtentList list, long length) {
        this(disk, startOffset, list.getExtents(), length);
    }

    public ConstrainedClusterRunSource(final SectorDevice source, final long startOffset,
                                       ClusterRun[] clusterRuns,
                                       final long length) {
        super(source, clusterRuns, startOffset);

        // This runs after super() so clusterRunEnds is already filled; a length that is too large
        // is logged and cut down.
        this.length = constrainLength(length);
    }

    @Override
    public final long length() {
        return length;
    }
}
