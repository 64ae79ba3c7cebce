/*
 * Maps a logical byte offset onto a list of cluster runs laid out in a SectorDevice.
 * clusterRunEnds holds, for each run, the cumulative byte count up to and including that run. It
 * must be rebuilt whenever clusterRuns changes, which setRuns and appendRuns do. setPosition2
 * walks those ends to turn a logical offset into an absolute byte position in the backing source,
 * and subclasses supply length().
 */
package buffers;

import fat.ClusterRun;

import app.log.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;

/**
 * Cluster source must have a known length i.e. fixed number of clusters
 */
public abstract class ClusterRunSource implements ClusterSource {

    /**
     * Cumulative ends in bytes, parallel to clusterRuns; for example, runs of 2 and 3 clusters
     * with block size 512 give 1024 and 2560.
     */
    public long[] clusterRunEnds;
    /**
     * Absolute byte offset in the backing source, startOffset included, as last set by
     * setPosition2.
     */
    public long position;
    public ClusterRun[] clusterRuns;
    public final SectorDevice source;
    public final long startOffset;

    public ClusterRunSource(SectorDevice source, ClusterRun[] clusterRuns, long startOffset) {
        // setRuns takes the block size as a parameter because this.source is still unassigned at
        // this point.
        this.setRuns(clusterRuns, source.getBlockSize(), this instanceof WritableClusterSource);
        this.source = source;
        this.startOffset = startOffset;

    }

    @Override
    public final int getBlockSize() {
        return source.getBlockSize();
    }

    @Override
    public final int setPosition2(final long position) {
        int runsToGo;
        if (clusterRunEnds.length == 0) {
            throw new IllegalArgumentException("setPosition() called with empty clusterRunEnds: " + position + " " + this.length() + " " + this.getClass().getName());
        }
        runsToGo = 0;
        do {
            // The first run whose end passes the offset holds it; with ends 1024 and 2560, offset
            // 1500 lands in run 1, 476 bytes in, with 1060 bytes left.
            if (clusterRunEnds[runsToGo] > position) {
                final long runDeficit;
                if (runsToGo == 0) {
                    runDeficit = position;
                } else {
                    runDeficit = position - clusterRunEnds[runsToGo - 1];
                }
                this.position = (clusterRuns[runsToGo].getStart() * source.getBlockSize()) + runDeficit + startOffset;
                // The bytes left in the current run are returned, capped so the int result stays
                // well within range.
                return (int) Math.min((clusterRunEnds[runsToGo] - position), Integer.MAX_VALUE / 2);
            }
            runsToGo++;
        } while (runsToGo != clusterRunEnds.length);
        // For an offset at or past the last end, position resets to 0 and 0 is returned.
        this.position = 0;
        return 0;
    }

    @Override
    public final RandomAccessSource getSource() {
        return source.backingSource;
    }

    @Override
    public final long getPosition() {
        return position;
    }

    /**
     * newRuns must be non-empty, and its first element is removed from it when merged.
     */
    public final void appendRuns(final ArrayList<ClusterRun> newRuns) {
        final boolean mustInsert = clusterRuns.length == 0;
        final ClusterRun lastRun = mustInsert ? null : clusterRuns[clusterRuns.length - 1];
        final ClusterRun firstNewRun = newRuns.get(0);
        final int distToCopy, dest;
        // Merge the first new run into the last run when they are contiguous
        if ((lastRun != null) && (lastRun.getEnd() == firstNewRun.getStart())) {
            distToCopy = 1;
            lastRun.length += (int) firstNewRun.getLength();
            newRuns.remove(0);
            // Ends are then recomputed from the merged run, whose length changed, or otherwise
            // from the first new slot; a last run ending at 10 and a new run starting at 10 with
            // length 4 become one run 4 longer.
            dest = clusterRuns.length - distToCopy;
        } else {
            distToCopy = 0;
            dest = clusterRuns.length;
        }
        int insertStart = clusterRuns.length;
        clusterRuns = Arrays.copyOf(clusterRuns, clusterRuns.length + newRuns.size());

        for (ClusterRun big : newRuns) {
            clusterRuns[insertStart] = big;
            insertStart++;
        }
        clusterRunEnds = Arrays.copyOf(clusterRunEnds, clusterRuns.length);

        for (int i = dest; i < clusterRuns.length; i++) {
            final long blockStart = (i == 0) ? 0 : clusterRunEnds[i - 1];
            clusterRunEnds[i] = clusterRuns[i].getLength() * source.getBlockSize() + blockStart;
        }
    }

    /**
     * Clamps a requested length to the runs' total, logging a warning only when it has to cut.
     */
    public final long constrainLength(long length) {
        if (length > totalClusters()) {
            final String errorMessage = "ClusterRunSource.constrainLength() not enough clusters " + toString();
            LogUtil.log(Level.WARNING, errorMessage);
            System.out.println(errorMessage);
            length = totalClusters();
        }
        return length;
    }

    public final long totalClusters() {
        // Returns the last cumulative end in bytes, or 0 when there are no runs.
        return (clusterRuns.length == 0) ? 0 : clusterRunEnds[clusterRuns.length - 1];
    }

    /**
     * The runs array is kept rather than copied; with preserveRuns, each entry is replaced by its
     * clone before its end is summed.
     */
    public final void setRuns(final ClusterRun[] runs, final int clusterSize, final boolean preserveRuns) {
        clusterRuns = runs;
        clusterRunEnds = new long[clusterRuns.length];
        long runningClusters = 0;
        for (int i = 0; i < clusterRunEnds.length; i++) {
            if (preserveRuns) {
                clusterRuns[i] = runs[i].clone();
            }
            runningClusters += clusterRuns[i].getLength() * clusterSize;
            clusterRunEnds[i] = runningClusters;
        }
    }

}
