/*
 * Run of consecutive clusters given by a start and a length. Both are held as int and read back as
 * unsigned 32-bit values. Static helpers total the lengths of a run list and add to a result what
 * a longer run list has beyond a shorter one.
 */
package fat;

import java.util.ArrayList;

/**
 * Represents a run (chain) of clusters.
 */
public final class ClusterRun implements Cloneable {

    public static final ClusterRun[] EMPTY = new ClusterRun[0];

    public static long sumLengths(ClusterRun[] runs) {
        long ret = 0;
        if (runs.length == 0)
            return 0;
        for (ClusterRun run : runs) {
            ret += run.getLength();
        }
        return ret;
    }

    /**
     * Adds to <code>result</code> the part of <code>greaterRuns</code> not covered by <code>lesserRuns</code>.
     *
     * @param greaterRuns Must be larger or equal to lesserRuns
     * @param lesserRuns  Must be smaller or equal to greaterRuns
     * @param result      Will add the remaining run if appropriate and remaining greaterRuns
     */
    public static void mergeRuns(ClusterRun greaterRuns[], ClusterRun lesserRuns[], ArrayList<ClusterRun> result) {
        if (greaterRuns.length < lesserRuns.length)
            throw new IllegalArgumentException("GreaterRuns is smaller than lesserRuns");
        // Only the last index the two lists share is compared, and earlier runs are taken as
        // equal. Example: greater (10,4),(20,6) against lesser (10,4),(20,2): the last lengths
        // differ, so (22,4) is added, and no further greater runs remain.
        int lastIndex = lesserRuns.length - 1;
        if (lastIndex >= 0) {
            ClusterRun greaterRun = greaterRuns[lastIndex];
            ClusterRun lesserRun = lesserRuns[lastIndex];
            if (greaterRun.length != lesserRun.length) {
                result.add(new ClusterRun(lesserRun.getEnd(), greaterRun.length - lesserRun.length));
            }
        }
        // The loop starts just after lastIndex. With an empty lesser list lastIndex is -1, so
        // every greater run is added.
        for (int i = lastIndex; ++i < greaterRuns.length; ) {
            result.add(greaterRuns[i]);
        }
    }

    @Override
    public final ClusterRun clone() {
        try {
            return (ClusterRun) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    public final int start;

    public int length;

    public ClusterRun(long start, long length) {
        // The long values are cast to int. getStart and getLength mask them back, so values up to
        // 0xFFFFFFFF survive the round trip.
        this((int) start, (int) length);
    }

    public ClusterRun(int start, int length) {
        this.start = start;
        this.length = length;
    }

    public final long getLength() {
        return 0xFFFFFFFFL & length;
    }

    public final long getEnd() {
        return getStart() + getLength();
    }

    public final long getStart() {
        return 0xFFFFFFFFL & start;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this)
            return true;
        if (o instanceof ClusterRun) {
            ClusterRun sub = (ClusterRun) o;
            return sub.start == start && sub.length == length;
        }
        return false;
    }

    @Override
    public final String toString() {
        return Long.toString(getStart(), 16) + " " + Long.toString(getLength(), 16);
    }


}
